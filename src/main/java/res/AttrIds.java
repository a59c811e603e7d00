package res;

import sab.gt.app.R;

/**
 * Theme attributes of the app under the names the code uses; each field is its R field.
 */
public abstract class AttrIds {

    public static final int default_color = R.attr.default_color;
    public static final int flagged_alt_color = R.attr.flagged_alt_color;
    public static final int flagged_color = R.attr.flagged_color;
    public static final int neutral_color = R.attr.neutral_color;
    public static final int positive_color = R.attr.positive_color;
    public static final int progress_dialog_theme = R.attr.progress_dialog_theme;
}
