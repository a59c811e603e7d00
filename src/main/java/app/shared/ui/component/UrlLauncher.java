/*
 * Opens a URL through BaseUIUtil; when that reports failure, a long toast is shown and the URL is
 * logged as an error.
 */
package app.shared.ui.component;

import android.content.Context;
import android.widget.Toast;

import res.StringIds2;

import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public abstract class UrlLauncher {
    public static void openUrl(Context ctx, String url) {
        if (!BaseUIUtil.openUrl(ctx, url)) {
            showOpenFailure(ctx, url);
        }
    }

    /**
     * Can also be called directly; the toast text comes from a string resource, while the log line
     * includes the URL.
     */
    public static void showOpenFailure(Context ctx, String url) {
        Toast.makeText(ctx, StringIds2.noAppForUrl, Toast.LENGTH_LONG).show();
        MessageUtils.logError(String.format("Failed to open URL %s since no appropriate application found.", url));
    }
}
