package com.zaldevik.fx.app.initialization;

/**
 * The account the terminal signs in with.
 */
public class Credentials {
    private final String email;
    private final String password;

    /**
     * Email and password are stored as given, with no check for null or empty.
     */
    public Credentials(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
