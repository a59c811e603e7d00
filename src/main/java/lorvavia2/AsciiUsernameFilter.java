package lorvavia2;

import android.text.LoginFilter;

/**
 * Keeps only printable ASCII characters without blanks (passwords and PINs).
 */
public class AsciiUsernameFilter extends LoginFilter.UsernameFilterGeneric {
    @Override
    public boolean isAllowed(char c) {
        return c > ' ' && c < 0x7f;
    }
}
