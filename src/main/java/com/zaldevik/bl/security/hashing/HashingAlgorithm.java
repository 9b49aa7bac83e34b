package com.zaldevik.bl.security.hashing;

/**
 * Implementations must return at most maxLength characters. The same input and maxLength give the
 * same string.
 */
public interface HashingAlgorithm {
    /**
     * Return a hash string for the given byte array. The resultant string is at most {@code maxLength} characters in length
     *
     * @param input The data to hash
     * @param maxLength The maximum length of the output string
     * @return A string hashed from the given input
     */
    String hash(byte[] input, int maxLength);
}
