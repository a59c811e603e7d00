package lorvavia2;

import android.text.LoginFilter;

/**
 * Keeps only the characters of a phone number: digits, '+', blanks, '-', '(' and ')'.
 */
public class PhoneNumberFilter extends LoginFilter.UsernameFilterGeneric {
    @Override
    public boolean isAllowed(char c) {
        return (c >= '0' && c <= '9') || c == '+' || c == ' ' || c == '-' || c == '(' || c == ')';
    }
}
