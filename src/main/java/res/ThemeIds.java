package res;

import sab.gt.app.R;

/**
 * Theme and style resources of the app under the names the code uses; each field is its R field.
 */
public abstract class ThemeIds {

    public static final int AppTheme = R.style.AppTheme;
    public static final int AppTheme_Dark = R.style.AppTheme_Dark;
    public static final int AppTheme_HighContrast = R.style.AppTheme_HighContrast;
    public static final int AppTheme_HighContrast_Dark = R.style.AppTheme_HighContrast_Dark;
    public static final int AppTheme_Impact = R.style.AppTheme_Impact;
    public static final int AppTheme_Impact_Dark = R.style.AppTheme_Impact_Dark;
    public static final int AppTheme_Impact_Pure = R.style.AppTheme_Impact_Pure;
    public static final int AppTheme_Impact_Pure_Dark = R.style.AppTheme_Impact_Pure_Dark;
    public static final int AppTheme_Pure = R.style.AppTheme_Pure;
    public static final int AppTheme_Pure_Dark = R.style.AppTheme_Pure_Dark;
    public static final int AppTheme_Test = R.style.AppTheme_Test;
    public static final int AppTheme_Test_Dark = R.style.AppTheme_Test_Dark;
    public static final int AppTheme_Test_Pure = R.style.AppTheme_Test_Pure;
    public static final int AppTheme_Test_Pure_Dark = R.style.AppTheme_Test_Pure_Dark;
    public static final int DestructiveAlertDialogDark = R.style.DestructiveAlertDialogDark;
    public static final int DestructiveAlertDialogLight = R.style.DestructiveAlertDialogLight;
    public static final int ExplicitDyslexiaFont_Default = R.style.ExplicitDyslexiaFont_Default;
    public static final int ExplicitDyslexiaFont_Impact_Light = R.style.ExplicitDyslexiaFont_Impact_Light;
    public static final int ExplicitDyslexiaFont_Pure_Light = R.style.ExplicitDyslexiaFont_Pure_Light;
    public static final int InverseTicksColor = R.style.InverseTicksColor;
    public static final int accountSheetTheme = R.style.accountSheetTheme;
    public static final int dialog_dark = R.style.dialog_dark;
    public static final int dialog_light = R.style.dialog_light;
    public static final int info_dialog_theme = R.style.info_dialog_theme;
    public static final int oe2_sell_theme = R.style.oe2_sell_theme;
}
