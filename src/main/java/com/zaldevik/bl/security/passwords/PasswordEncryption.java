package com.zaldevik.bl.security.passwords;

/**
 * Hashes passwords and checks candidates against a stored hash. test must agree with hash.
 */
public interface PasswordEncryption {
    /**
     * Hash a password
     * @param password The password to hash
     * @return A string of the encrypted password
     */
    String hash(String password);

    /**
     * Test a password against a hashed password
     * @param password The new password
     * @param hashedPassword A hashed password
     * @return If the new password hashes to the supplied hashed password
     */
    boolean test(String password, String hashedPassword);
}
