package com.talbevel.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Encryption over the JDK's JCE (AES/GCM). Three kinds of key:
 * <ul>
 * <li>the system key: the master key of the encrypting parameters;</li>
 * <li>a password key, derived with PBKDF2 from the password given to getInstance;</li>
 * <li>the dynamic keys of an environment, served by the {@link KeyStoreHandler}.</li>
 * </ul>
 * The encrypting parameters (master key, salt, iterations) are kept in the file named by the
 * system property iam.crypto.parameters, by default &lt;user.dir&gt;/iam/crypto.properties; they
 * are made at random the first time they are needed. Encrypted data names the kind of key (and
 * the id of a dynamic key) that encrypted it.
 */
public class IAMCrypto {

    private static final Logger logger = Logger.getLogger(IAMCrypto.class);

    public static final String TAG = "{AES}";
    static final String PARAMETERS_PROPERTY = "iam.crypto.parameters";
    static final String MASTER_KEY = "masterKey";
    static final String SALT = "salt";
    static final String ITERATIONS = "iterations";

    private static final byte SYSTEM_KEY = 'S';
    private static final byte PASSWORD_KEY = 'P';
    private static final byte DYNAMIC_KEY = 'D';
    private static final char DYNAMIC_KEY_ALGORITHM = 'A';
    private static final int IV_LENGTH = 12;

    private static KeyStoreHandler keyStoreHandler;
    private static Properties parameters;
    private static SecureRandom random;
    private static final Map<String, SecretKey> derivedKeys = new ConcurrentHashMap<String, SecretKey>();

    private final String envId;
    private final byte[] password;

    private IAMCrypto(String envId, byte[] password) {
        this.envId = envId;
        this.password = password;
    }

    public static IAMCrypto getInstance() {
        return getInstance(null, 3);
    }

    /**
     * @param envId unique name of the environment whose dynamic keys are used, or null
     * @param mode  the use: 1 random numbers, 3 keys and passwords, 4 data; all use the same ciphers
     */
    public static IAMCrypto getInstance(String envId, int mode) {
        return new IAMCrypto(envId, null);
    }

    /**
     * An instance that encrypts with the key derived from the password.
     */
    public static IAMCrypto getInstance(String envId, int mode, byte[] password) {
        return new IAMCrypto(envId, password);
    }

    public static synchronized void setKeyStoreHandler(KeyStoreHandler handler) {
        keyStoreHandler = handler;
    }

    /**
     * FIPS mode is on when the most preferred security provider of the JDK is a FIPS provider.
     */
    public static boolean isFIPSMode() {
        Provider[] providers = Security.getProviders();
        return providers.length > 0 && providers[0].getName().toUpperCase().contains("FIPS");
    }

    /**
     * True when the JDK's policy allows 256 bit AES keys.
     */
    public static boolean doUnlimitedStrengthPolicyPresent() {
        try {
            return Cipher.getMaxAllowedKeyLength("AES") >= 256;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * (Re)reads the encrypting parameters from their file; they are made and stored there when the
     * file does not exist.
     */
    public static synchronized void loadParameters() {
        File file = getParametersFile();
        Properties p = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read the encrypting parameters " + file + ": " + e.getMessage(), e);
            }
        } else {
            byte[] master = new byte[32];
            byte[] salt = new byte[16];
            getRandom().nextBytes(master);
            getRandom().nextBytes(salt);
            p.setProperty(MASTER_KEY, Base64.getEncoder().encodeToString(master));
            p.setProperty(SALT, Base64.getEncoder().encodeToString(salt));
            p.setProperty(ITERATIONS, "10000");
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                p.store(out, "Encrypting parameters");
            } catch (IOException e) {
                throw new IllegalStateException("Unable to store the encrypting parameters " + file + ": " + e.getMessage(), e);
            }
            logger.info("New encrypting parameters stored in " + file);
        }
        parameters = p;
        derivedKeys.clear();
    }

    /**
     * A copy of the encrypting parameters.
     */
    public static synchronized Properties getParameters() {
        if (parameters == null)
            loadParameters();
        Properties copy = new Properties();
        copy.putAll(parameters);
        return copy;
    }

    public SecureRandom getRandomGenerator() {
        return getRandom();
    }

    /**
     * Encrypts with the password key if there is a password, else with the environment's current
     * dynamic key; without either, with the system key.
     */
    public byte[] getEncryptedData(byte[] data) {
        return getEncryptedData(data, true);
    }

    /**
     * As {@link #getEncryptedData(byte[])}; with useDynamicKey false no dynamic key is used.
     * Returns an empty array when encryption fails.
     */
    public byte[] getEncryptedData(byte[] data, boolean useDynamicKey) {
        try {
            if (password != null)
                return encrypt(new byte[] { PASSWORD_KEY }, passwordKey(password), data);
            KeyStoreHandler handler = keyStoreHandler;
            String[] idAndKey = useDynamicKey && envId != null && handler != null
                    ? handler.getCurrentSecretKeyPasswordAndId(envId, DYNAMIC_KEY_ALGORITHM) : null;
            if (idAndKey != null) {
                byte[] id = idAndKey[0].getBytes(StandardCharsets.UTF_8);
                byte[] header = ByteBuffer.allocate(2 + id.length).put(DYNAMIC_KEY).put((byte) id.length).put(id).array();
                return encrypt(header, passwordKey(idAndKey[1].getBytes(StandardCharsets.UTF_8)), data);
            }
            return encrypt(new byte[] { SYSTEM_KEY }, systemKey(), data);
        } catch (GeneralSecurityException e) {
            logger.error("Unable to encrypt data: " + e.getMessage(), e);
            return new byte[0];
        }
    }

    /**
     * Decrypts data made by getEncryptedData, with the kind of key the data names. Returns null
     * when the data cannot be decrypted.
     */
    public byte[] getDecryptedData(byte[] data) {
        return getDecryptedData(data, true);
    }

    /**
     * As {@link #getDecryptedData(byte[])}; with useDynamicKey false, data encrypted with a
     * dynamic key is refused (null).
     */
    public byte[] getDecryptedData(byte[] data, boolean useDynamicKey) {
        try {
            if (data == null || data.length < 1)
                return null;
            ByteBuffer in = ByteBuffer.wrap(data);
            byte kind = in.get();
            SecretKey key;
            if (kind == PASSWORD_KEY && password != null) {
                key = passwordKey(password);
            } else if (kind == SYSTEM_KEY) {
                key = systemKey();
            } else if (kind == DYNAMIC_KEY && useDynamicKey && envId != null && keyStoreHandler != null) {
                byte[] id = new byte[in.get() & 0xff];
                in.get(id);
                byte[] k = keyStoreHandler.getSecretKeyPasswordById(envId, DYNAMIC_KEY_ALGORITHM, new String(id, StandardCharsets.UTF_8));
                if (k == null)
                    return null;
                key = passwordKey(k);
            } else {
                return null;
            }
            return decrypt(key, data, in.position());
        } catch (GeneralSecurityException e) {
            logger.error("Unable to decrypt data: " + e.getMessage(), e);
            return null;
        } catch (RuntimeException e) {
            logger.error("Unable to decrypt data: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Encrypts the text with the password key, as Base64.
     */
    public String getEncryptedDataWithKey(String data) {
        return Base64.getEncoder().encodeToString(getEncryptedData(data.getBytes(StandardCharsets.UTF_8), false));
    }

    /**
     * Decrypts the Base64 text made by getEncryptedDataWithKey.
     */
    public byte[] getDecryptedDataWithKey(byte[] data) {
        byte[] plain = getDecryptedData(Base64.getDecoder().decode(data), false);
        if (plain == null)
            throw new IllegalArgumentException("The data cannot be decrypted with this key");
        return plain;
    }

    /**
     * Encrypts with the system key, as the text TAG followed by Base64.
     */
    public String encryptDataWithTag(byte[] data) {
        try {
            return TAG + Base64.getEncoder().encodeToString(encrypt(new byte[] { SYSTEM_KEY }, systemKey(), data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt data: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypts a text made by encryptDataWithTag; a text without the tag is returned as it is.
     */
    public String decryptTaggedData(String data) {
        if (data == null || !data.startsWith(TAG))
            return data;
        byte[] bytes = Base64.getDecoder().decode(data.substring(TAG.length()));
        try {
            if (bytes.length < 1 || bytes[0] != SYSTEM_KEY)
                throw new IllegalArgumentException("Not encrypted with the system key");
            return new String(decrypt(systemKey(), bytes, 1), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to decrypt data: " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------------

    static synchronized SecureRandom getRandom() {
        if (random == null) {
            try {
                random = SecureRandom.getInstance("DRBG");
            } catch (NoSuchAlgorithmException e) {
                random = new SecureRandom();
            }
        }
        return random;
    }

    static SecretKey systemKey() {
        return new SecretKeySpec(Base64.getDecoder().decode(getParameters().getProperty(MASTER_KEY)), "AES");
    }

    /**
     * The AES key derived from the password with PBKDF2 and the salt of the parameters.
     */
    static SecretKey passwordKey(byte[] password) throws GeneralSecurityException {
        Properties p = getParameters();
        String cacheKey = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(password));
        SecretKey key = derivedKeys.get(cacheKey);
        if (key == null) {
            char[] chars = new String(password, StandardCharsets.ISO_8859_1).toCharArray();
            PBEKeySpec spec = new PBEKeySpec(chars, Base64.getDecoder().decode(p.getProperty(SALT)),
                    Integer.parseInt(p.getProperty(ITERATIONS)), 256);
            byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            spec.clearPassword();
            key = new SecretKeySpec(encoded, "AES");
            derivedKeys.put(cacheKey, key);
        }
        return key;
    }

    private static byte[] encrypt(byte[] header, SecretKey key, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        getRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(data);
        return ByteBuffer.allocate(header.length + iv.length + encrypted.length).put(header).put(iv).put(encrypted).array();
    }

    private static byte[] decrypt(SecretKey key, byte[] data, int offset) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, offset, IV_LENGTH));
        return cipher.doFinal(data, offset + IV_LENGTH, data.length - offset - IV_LENGTH);
    }

    private static File getParametersFile() {
        String name = System.getProperty(PARAMETERS_PROPERTY);
        if (name == null)
            name = System.getProperty("user.dir") + File.separator + "iam" + File.separator + "crypto.properties";
        return new File(name);
    }
}
