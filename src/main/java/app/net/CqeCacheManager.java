package app.net;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import text.Logger;

/**
 * Keeps the latest CQE service responses for a while, so a screen asking again soon gets the
 * stored answer (CqeManager.getResponse).
 */
public class CqeCacheManager {
    /** How long a response stays valid; the debug keys shorten it. */
    public static long cacheDuration = TimeUnit.MINUTES.toMillis(10);

    private static final CqeCacheManager INSTANCE = new CqeCacheManager();

    private static final class Entry {
        final ServiceResponse response;
        final long time;

        Entry(ServiceResponse response, long time) {
            this.response = response;
            this.time = time;
        }
    }

    private final Map<String, Entry> m_entries = new HashMap<>();
    private Logger m_logger;

    public static CqeCacheManager getInstance() {
        return INSTANCE;
    }

    public void setLogger(Logger logger) {
        m_logger = logger;
    }

    public synchronized void put(String serviceId, ServiceResponse response) {
        m_entries.put(serviceId, new Entry(response, System.currentTimeMillis()));
        log("cached " + serviceId);
    }

    /** The cached response of the service, or null when there is none or it expired. */
    public synchronized ServiceResponse get(String serviceId) {
        Entry entry = m_entries.get(serviceId);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() - entry.time > cacheDuration) {
            m_entries.remove(serviceId);
            log("expired " + serviceId);
            return null;
        }
        return entry.response;
    }

    public synchronized void clear() {
        m_entries.clear();
        log("cleared");
    }

    private void log(String message) {
        Logger logger = m_logger;
        if (logger != null) {
            logger.log("CqeCache: " + message);
        }
    }
}
