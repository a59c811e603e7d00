package webcache;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebStorage;

import app.shared.ui.component.GuardedWebView;

/**
 * The web apps' stored data (local storage, databases of the WebView); LoginSubscription.finishLogin clears it at logout
 * so the next user's web apps start empty. WebView classes are used on the main thread, so the clearing is posted there.
 */
public final class WebCache {
    private static final WebCache INSTANCE = new WebCache();

    private WebCache() {
    }

    public static WebCache getInstance() {
        return INSTANCE;
    }

    public void clear() {
        if (GuardedWebView.isAvailableOrOld()) {
            new Handler(Looper.getMainLooper()).post(() -> WebStorage.getInstance().deleteAllData());
        }
    }
}
