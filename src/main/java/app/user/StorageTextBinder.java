/*
 * Shows the server build and revision string from the app config in a given text view.
 */
package app.user;

import android.widget.TextView;

import app.shared.persistent.AppConfig;

public abstract class StorageTextBinder {
    static public void bindStorageText(TextView view) {
        String buildAndRevision = AppConfig.instance.getServerBuildAndRev();
        view.setText(buildAndRevision);
    }
}
