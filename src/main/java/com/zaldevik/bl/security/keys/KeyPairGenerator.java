package com.zaldevik.bl.security.keys;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

/**
 * Supplies new key pairs for the keystore generators.
 */
public interface KeyPairGenerator {
    /**
     * Generate a new rsa key pair
     * @return A private/public key pair
     */
    KeyPair newKeyPair() throws NoSuchAlgorithmException;
}
