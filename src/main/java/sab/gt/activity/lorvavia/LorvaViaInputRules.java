package sab.gt.activity.lorvavia;

import android.content.res.Resources;

import app.alvonor.lorvavia.LorvaViaLabel;
import app.key.KeyInfoFactory;
import app.key.KeyLabel;
import app.shared.persistent.AppConfig;
import sab.gt.app.R;

/**
 * The validity of the LorvaVia input fields, with the field limits of the resources: a PIN
 * (byKey), an amount (byValue), a user name or alias, an activation code, and plain required text.
 * LorvaViaLabel.NONE means valid; INVALID carries the field's error text.
 */
public class LorvaViaInputRules implements KeyInfoFactory {
    private final int m_pinMaxLength;
    private final int m_userNameMaxLength;
    private final int m_activationCodeMaxLength;

    public LorvaViaInputRules(Resources resources) {
        m_pinMaxLength = resources.getInteger(R.integer.lorvavia_pin_maxLength);
        m_userNameMaxLength = resources.getInteger(R.integer.lorvavia_userName_maxLength);
        m_activationCodeMaxLength = resources.getInteger(R.integer.lorvavia_activationCode_maxLength);
    }

    private static KeyLabel of(boolean valid) {
        return valid ? LorvaViaLabel.NONE : LorvaViaLabel.INVALID;
    }

    private static boolean filled(String text) {
        return text != null && !text.trim().isEmpty();
    }

    private static boolean hasText(String text, int maxLength) {
        return filled(text) && text.length() <= maxLength;
    }

    /** An activation or verification code: positive. */
    @Override
    public KeyLabel byCode(int code) {
        return of(code > 0);
    }

    /** A user name. */
    @Override
    public KeyLabel byName(String key) {
        return of(hasText(key, m_userNameMaxLength));
    }

    @Override
    public KeyLabel byDescription(String key) {
        return of(filled(key));
    }

    @Override
    public KeyLabel byHint(String label) {
        return of(filled(label));
    }

    /** An amount: positive. */
    @Override
    public KeyLabel byValue(double value) {
        return of(value > 0);
    }

    /** A user alias: a user name. */
    @Override
    public KeyLabel byAlias(String key) {
        return byName(key);
    }

    /** A PIN: within the PIN length, digits only while the PIN is numbers only. */
    @Override
    public KeyLabel byKey(String key) {
        boolean valid = hasText(key, m_pinMaxLength)
                && (!AppConfig.instance.getAuthKeyPinNumbersOnly() || LorvaViaFragmentController.isPinNumeric(key));
        return of(valid);
    }

    /** An activation code typed in. */
    @Override
    public KeyLabel byLabel(String label) {
        return of(hasText(label, m_activationCodeMaxLength));
    }

    @Override
    public KeyLabel byTag(String tag) {
        return of(filled(tag));
    }
}
