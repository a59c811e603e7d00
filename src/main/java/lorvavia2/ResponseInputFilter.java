package lorvavia2;

import android.text.LoginFilter;

/**
 * Keeps only letters and digits (a second-factor response such as code card values).
 */
public class ResponseInputFilter extends LoginFilter.UsernameFilterGeneric {
    @Override
    public boolean isAllowed(char c) {
        return c < 0x80 && Character.isLetterOrDigit(c);
    }
}
