/*
 * Stores passwords unchanged: hash returns its input and test compares strings directly, throwing
 * on a null password.
 */
package com.zaldevik.bl.security.passwords;

public class NoPasswordEncryption implements PasswordEncryption {
    @Override
    public String hash(String password) {
        return password;
    }

    @Override
    public boolean test(String password, String hashedPassword) {
        return password.equals(hashedPassword);
    }
}
