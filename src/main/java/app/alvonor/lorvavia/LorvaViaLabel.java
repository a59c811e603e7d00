package app.alvonor.lorvavia;

import app.compat.AndroidResources;
import app.key.KeyLabel;
import sab.gt.app.R;

/**
 * Validation result of a LorvaVia input field (PIN, activation code, amount): NONE when the input
 * is valid (no error text), INVALID otherwise.
 */
public enum LorvaViaLabel implements KeyLabel {
    NONE(0),
    INVALID(R.string.LORVAVIA_INVALID_INPUT);

    private final int m_messageResId;

    LorvaViaLabel(int messageResId) {
        m_messageResId = messageResId;
    }

    /** The error text to show on the field, or null when there is no error. */
    @Override
    public String getLabel() {
        return this == NONE ? null : AndroidResources.getString(m_messageResId);
    }
}
