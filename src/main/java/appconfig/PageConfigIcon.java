package appconfig;

import android.app.Activity;

import sab.gt.shared.activity.configmenu.ConfigMenuProvider;

/**
 * The page configuration (vertical ellipsis) icon of a screen.
 */
public final class PageConfigIcon {

    private PageConfigIcon() {
    }

    /** The screen offers a page configuration menu (it is a ConfigMenuProvider with items), so the icon is in use. */
    public static boolean isEnabled(Activity activity) {
        return activity instanceof ConfigMenuProvider && ((ConfigMenuProvider) activity).configItemsPresent();
    }
}
