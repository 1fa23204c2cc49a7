package com.talbevel.llsdk6.imsapi.utility;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads secrets that are stored encrypted in settings files, in the form
 * "{ENC}" + Base64(salt[16] | iv[12] | AES-GCM ciphertext), the AES key being derived from the
 * ticket key with PBKDF2 (HmacSHA256, 65536 rounds). A ticket made without a key uses the
 * built-in default key, which only hides a secret from plain sight.
 */
public class EncTicket {

    private static final String PREFIX = "{ENC}";
    private static final String DEFAULT_KEY = "EncTicket";

    private final char[] _key;

    public EncTicket() {
        this(DEFAULT_KEY);
    }

    public EncTicket(String key) {
        _key = key.toCharArray();
    }

    /** The plain text of an encrypted value; a value without the {ENC} prefix is returned as it is. */
    public String readTicket(String ticket) throws Exception {
        if (ticket == null || !ticket.startsWith(PREFIX)) {
            return ticket;
        }
        byte[] data = Base64.getDecoder().decode(ticket.substring(PREFIX.length()));
        byte[] salt = Arrays.copyOfRange(data, 0, 16);
        byte[] iv = Arrays.copyOfRange(data, 16, 28);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(_key, salt, 65536, 128)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(data, 28, data.length - 28), StandardCharsets.UTF_8);
    }
}
