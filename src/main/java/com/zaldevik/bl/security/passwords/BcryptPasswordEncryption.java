package com.zaldevik.bl.security.passwords;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Salted bcrypt hashes of passwords.
 */
public class BcryptPasswordEncryption implements PasswordEncryption {
    @Override
    public String hash(String password) {
        // Each call gets a new salt, so the same password hashes differently each time. Compare
        // only through test.
        return BCrypt.hashpw(password, BCrypt.gensalt());
    }

    @Override
    public boolean test(String password, String hashedPassword) {
        // Either argument null gives false without calling checkpw.
        return password != null && hashedPassword != null && BCrypt.checkpw(password, hashedPassword);
    }
}
