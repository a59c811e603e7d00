package common;

/**
 * The password that a LorvaVia password request returned (app.lorvavia.PasswordSession): an
 * ErrorModel holding it, so the screen that shows it reads it as one
 * (LorvaViaNewPasswordFragment takes it back from its arguments as an ErrorModel).
 */
public class PasswordHolder extends ErrorModel {

    public PasswordHolder(String password) {
        super(password);
    }
}
