/*
 * Dialog that appends the entered text as the query string of a fixed SSO QR-code page address and
 * opens that address with an ACTION_VIEW intent from the activity.
 */
package app.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the SSO QR code page in the browser with the entered query.
 */
public class QrCodeOpener extends DebugMenu.TextInputDialog {
    public final DebugMenu debugMenu;
    public final Activity activity;

    public QrCodeOpener(DebugMenu debugMenu, Context context, String title, String message,
                        Activity activity) {
        super(context, title, message);
        this.debugMenu = debugMenu;
        this.activity = activity;
    }

    @Override
    public void onTextEntered(String code) {
        // The text is appended verbatim after '?', so it must already be in query form, for
        // example 'a=1&b=2'.
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.northwind.example/sso/qr-codes?" + code));
        // NEW_TASK opens the target in its own task, SINGLE_TOP avoids launching a second copy of
        // an activity already on top, and READ_URI_PERMISSION is granted to the receiver.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(browserIntent);
    }
}
