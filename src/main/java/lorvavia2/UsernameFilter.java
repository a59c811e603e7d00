package lorvavia2;

import android.text.LoginFilter;

import login.UserCredentials;

/**
 * Keeps only the characters a user name may contain.
 */
public class UsernameFilter extends LoginFilter.UsernameFilterGeneric {
    @Override
    public boolean isAllowed(char c) {
        return UserCredentials.isPrintableChar(c) && UserCredentials.isValidLogin(String.valueOf(c));
    }
}
