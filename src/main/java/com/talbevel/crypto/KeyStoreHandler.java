package com.talbevel.crypto;

/**
 * Source of the dynamic secret keys of each environment, registered with
 * {@link IAMCrypto#setKeyStoreHandler(KeyStoreHandler)}.
 */
public interface KeyStoreHandler {

    /**
     * Returns {key id, key} of the newest key of the algorithm for the environment, or null.
     */
    String[] getCurrentSecretKeyPasswordAndId(String imsEnvId, char algorithm);

    /**
     * Returns the key of the algorithm with the given id for the environment, or null.
     */
    byte[] getSecretKeyPasswordById(String imsEnvId, char algorithm, String keyId);
}
