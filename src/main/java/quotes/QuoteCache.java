package quotes;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The last quote seen per contract (conidEx key), to show a value before the market data subscription answers.
 * Cleared at logout (LoginSubscription.finishLogin); attach(activity) ties it to the application's memory callbacks,
 * so the cache is dropped when the system asks the app to trim its memory.
 */
public final class QuoteCache {
    private static final QuoteCache INSTANCE = new QuoteCache();
    private static boolean attached;
    private final ConcurrentHashMap<String, Object> quotes = new ConcurrentHashMap<>();

    private QuoteCache() {
    }

    public static QuoteCache getInstance() {
        return INSTANCE;
    }

    public static synchronized void attach(Activity activity) {
        if (attached || activity == null) {
            return;
        }
        Context app = activity.getApplicationContext();
        app.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                    INSTANCE.clear();
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
                INSTANCE.clear();
            }
        });
        attached = true;
    }

    public void put(String conidEx, Object quote) {
        if (conidEx != null && quote != null) {
            quotes.put(conidEx, quote);
        }
    }

    public Object get(String conidEx) {
        return conidEx == null ? null : quotes.get(conidEx);
    }

    public void clear() {
        quotes.clear();
    }
}
