package com.zaldevik.bl.security.dbname;

/**
 * A resolver interface that converts email address into a potential database name.
 *
 */
public interface DatabaseNameResolver {
    /**
     * Returns null when this resolver has no database name for the email.
     */
    String resolve(String email);
}
