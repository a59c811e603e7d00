/*
 * Android-specific subclass of the shared storage singleton. Its constructor also runs
 * restoreFeatureIntro. init installs one instance, and on repeated calls it logs an error and
 * keeps the first.
 */
package app.shared.persistent;

import android.content.Context;

import utils.MessageUtils;

public class AndroidPersistentStorage extends SharedPersistentStorage {

    public AndroidPersistentStorage(Context context) {
        super(context);
        restoreFeatureIntro();
    }

    public static void init(Context context) {
        if (SharedPersistentStorage.getInstance() != null) {
            MessageUtils.logError("Persistent storage is already initialized!");
            return;
        }
        setInstance(new AndroidPersistentStorage(context));
    }
}
