/*
 * Generates an RSA key pair; since initialize is never called, the key size is the provider's
 * default.
 */
package com.zaldevik.bl.security.keys;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

public class RsaKeyPairGenerator implements KeyPairGenerator {
    @Override
    public KeyPair newKeyPair() throws NoSuchAlgorithmException {
        java.security.KeyPairGenerator keyGen = java.security.KeyPairGenerator.getInstance("RSA");
        return keyGen.generateKeyPair();
    }
}
