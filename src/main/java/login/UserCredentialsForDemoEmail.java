package login;

import java.io.Serializable;

/**
 * The e-mail login of the demo account: e-mail, password (and its confirmation when a new demo
 * user is registered), the remember choice of the login dialog, the GDPR consent and the kind of
 * login. DemoUsersStorage stores email, password, remember flag and the login type code.
 */
public class UserCredentialsForDemoEmail implements Serializable {

    /** How the demo user logs in; its code is what DemoUsersStorage keeps. */
    public enum UserEmailLoginType {
        EMAIL_ONLY("E"),
        EMAIL_AND_PWD("P");

        private final String code;

        UserEmailLoginType(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }

        /** The type stored under the code; EMAIL_ONLY when the code is missing or unknown. */
        public static UserEmailLoginType findByCode(String code) {
            for (UserEmailLoginType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return EMAIL_ONLY;
        }
    }

    private final String email;
    private final String password;
    private final String confirmPassword;
    private final boolean rememberMe;
    private final UserEmailLoginType loginType;
    private Boolean gdprAccepted;

    public UserCredentialsForDemoEmail(String email, String password, String confirmPassword, Boolean rememberMe) {
        this(email, password, confirmPassword, rememberMe != null && rememberMe,
                password != null ? UserEmailLoginType.EMAIL_AND_PWD : UserEmailLoginType.EMAIL_ONLY);
    }

    public UserCredentialsForDemoEmail(String email, String password, String confirmPassword, boolean rememberMe,
                                       UserEmailLoginType loginType) {
        this.email = email;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.rememberMe = rememberMe;
        this.loginType = loginType != null ? loginType : UserEmailLoginType.EMAIL_ONLY;
    }

    public String getEmail() {
        return email;
    }

    public String email() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String password() {
        return password;
    }

    public String confirmPassword() {
        return confirmPassword;
    }

    public boolean getRememberMe() {
        return rememberMe;
    }

    /** The choice of the login dialog's radio group (the remember option). */
    public boolean getRadioChoice() {
        return rememberMe;
    }

    public UserEmailLoginType getLoginType() {
        return loginType;
    }

    /** Null while the user has not answered the GDPR question. */
    public Boolean gdprAccepted() {
        return gdprAccepted;
    }

    public void setGdprAccepted(Boolean gdprAccepted) {
        this.gdprAccepted = gdprAccepted;
    }

    @Override
    public String toString() {
        return "UserCredentialsForDemoEmail[email=" + email + ", type=" + loginType + "]";
    }
}
