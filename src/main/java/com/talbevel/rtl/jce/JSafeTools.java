package com.talbevel.rtl.jce;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.talbevel.crypto.IAMCrypto;

/**
 * Text encryption over {@link IAMCrypto}. Encrypted text is the tag {AES} followed by Base64.
 */
public class JSafeTools {

    public static final String RC2_TAG = "{RC2}";

    /**
     * Encrypts with the keys of the environment.
     */
    public static String encryptText(String envOID, String text) {
        return IAMCrypto.TAG + Base64.getEncoder().encodeToString(
                IAMCrypto.getInstance(envOID, 3).getEncryptedData(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Decrypts a text made by encryptText(envOID, text); null when the text is not encrypted or
     * cannot be decrypted.
     */
    public static String decryptText(String envOID, String text) {
        return decrypt(IAMCrypto.getInstance(envOID, 3), text);
    }

    /**
     * Encrypts with the key derived from the characters of the given key.
     */
    public static String encryptText(char[] key, String text) {
        return IAMCrypto.TAG + Base64.getEncoder().encodeToString(
                IAMCrypto.getInstance(null, 3, toBytes(key)).getEncryptedData(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptText(char[] key, String text) {
        return decrypt(IAMCrypto.getInstance(null, 3, toBytes(key)), text);
    }

    /**
     * Decrypts a text encrypted with the system key (IAMCrypto.encryptDataWithTag); a text without
     * the tag is returned as it is.
     */
    public static String decryptText(String text) {
        return IAMCrypto.getInstance().decryptTaggedData(text);
    }

    /**
     * Decrypts a text that is the tag {RC2} followed by the Base64 of an 8 byte IV and the
     * RC2/CBC cipher text, with a 128 bit key taken from the system key; a text without the tag is
     * returned as it is.
     */
    public static String decryptTextUsingRC2(String text) {
        if (text == null || !text.startsWith(RC2_TAG))
            return text;
        byte[] data = Base64.getDecoder().decode(text.substring(RC2_TAG.length()));
        try {
            byte[] key = new byte[16];
            System.arraycopy(Base64.getDecoder().decode(IAMCrypto.getParameters().getProperty("masterKey")), 0, key, 0, 16);
            Cipher cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(128, data, 0));
            return new String(cipher.doFinal(data, 8, data.length - 8), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to decrypt text: " + e.getMessage(), e);
        }
    }

    private static String decrypt(IAMCrypto crypto, String text) {
        if (text == null || !text.startsWith(IAMCrypto.TAG))
            return null;
        byte[] plain = crypto.getDecryptedData(Base64.getDecoder().decode(text.substring(IAMCrypto.TAG.length())));
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] toBytes(char[] key) {
        return new String(key).getBytes(StandardCharsets.UTF_8);
    }
}
