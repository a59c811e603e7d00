package lorvavia.impl;

/**
 * What the server returns when a user's data is read: the generated password.
 */
public class EnableResult {
    public final String password;

    public EnableResult(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
