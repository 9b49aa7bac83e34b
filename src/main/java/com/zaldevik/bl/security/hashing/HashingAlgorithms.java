/*
 * Enumerates hashing algorithms; each constant forwards hash calls to the implementation it was
 * built with, so it serves anywhere a HashingAlgorithm is expected.
 */
package com.zaldevik.bl.security.hashing;

public enum HashingAlgorithms implements HashingAlgorithm {
    /**
     * The FNV-1a hashing algorithm
     */
    FNV_1A(new Fnv1AHashingAlgorithm());

    private final HashingAlgorithm delegate;

    private HashingAlgorithms(HashingAlgorithm delegate) {
        this.delegate = delegate;
    }

    @Override
    public String hash(byte[] input, int maxLength) {
        return this.delegate.hash(input, maxLength);
    }
}
