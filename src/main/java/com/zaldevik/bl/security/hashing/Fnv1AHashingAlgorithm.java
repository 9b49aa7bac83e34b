/*
 * Hashes bytes with FNV-1a, printing the result in base 36 and keeping only its last maxLength
 * characters.
 */
package com.zaldevik.bl.security.hashing;

import java.math.BigInteger;

/**
 *  Implements the 64 bit Fowler/Noll/Vo-1a algorithm
 */
class Fnv1AHashingAlgorithm implements HashingAlgorithm {
    private final BigInteger prime = new BigInteger("100000001b3", 16);
    private final BigInteger base = new BigInteger("cbf29ce484222325", 16);

    @Override
    public String hash(byte input[], int maxLength) {
        BigInteger hash = base;

        for (byte b : input) {
            // Each byte is XORed in as an unsigned value (byte -1 gives 255), then the running
            // value is multiplied by the prime.
            hash = hash.xor(new BigInteger(Integer.toHexString(b & 0xFF), 16)).multiply(prime);
        }

        String checksum = hash.toString(36);
        int size = Math.min(checksum.length(), maxLength);
        return checksum.substring(checksum.length() - size, checksum.length());
    }
}
