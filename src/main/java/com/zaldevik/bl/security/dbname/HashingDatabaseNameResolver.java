/*
 * Turns an email into a name by hashing its UTF-8 bytes with the supplied algorithm; the name is
 * whatever string that algorithm returns.
 */
package com.zaldevik.bl.security.dbname;

import com.zaldevik.bl.security.hashing.HashingAlgorithm;

import java.nio.charset.StandardCharsets;

/**
 * A DatabaseNameResolver that uses a HashingAlgorithm.
 *
 */
public class HashingDatabaseNameResolver implements DatabaseNameResolver {
    private final HashingAlgorithm algo;

    public HashingDatabaseNameResolver(HashingAlgorithm algo) {
        this.algo = algo;
    }

    @Override
    public String resolve(String email) {
        return algo.hash(email.getBytes(StandardCharsets.UTF_8), 12);
    }
}
