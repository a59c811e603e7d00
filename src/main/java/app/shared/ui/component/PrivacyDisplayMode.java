package app.shared.ui.component;

/**
 * How a value is shown while privacy mode is on. The order is the order of the
 * initialDisplayMode attribute values of PrivacyModeTextView.
 */
public enum PrivacyDisplayMode {
    /** Shown as is. */
    NORMAL,
    /** Replaced by stars, hiding the value and its length. */
    HIDE,
    /** Letters and digits are starred except the last few, as for account ids. */
    MASK,
    /** Hidden like HIDE, in views whose clicks go on to the row under them. */
    HIDE_PASSTHROW_CLICK;

    public static final String HIDDEN_TEXT = "****";
    private static final int MASK_KEEP_LAST = 3;

    public CharSequence getFormattedText(CharSequence text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        switch (this) {
            case HIDE:
            case HIDE_PASSTHROW_CLICK:
                return HIDDEN_TEXT;
            case MASK: {
                StringBuilder sb = new StringBuilder(text.length());
                int keepFrom = text.length() - MASK_KEEP_LAST;
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    sb.append(i < keepFrom && Character.isLetterOrDigit(c) ? '*' : c);
                }
                return sb.toString();
            }
            default:
                return text;
        }
    }
}
