/*
 * Debug text dialog whose entered text is loaded as a URL into the given fragment's web app, with
 * reload required set to true.
 */
package app.activity.base;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.activity.webdriver.WebDrivenFragment;

public class WebAppInputDialog extends DebugMenu.TextInputDialog {
    public final DebugMenu debugMenu;
    public final Fragment fragment;

    /**
     * @param context the current context
     */
    public WebAppInputDialog(DebugMenu debugMenu, Context context, String title, Fragment fragment) {
        super(context, title);

        this.debugMenu = debugMenu;
        this.fragment = fragment;
    }

    /**
     * fragment must be a WebDrivenFragment; any other fragment makes the cast throw
     * ClassCastException when text is entered.
     */
    @Override
    public void onTextEntered(String htmlSourceUrl) {
        ((WebDrivenFragment) fragment).webAppProcessor().loadWebViewData(new webdriver.WebViewUrlSpec(htmlSourceUrl).setReloadRequired(true));
    }
}
