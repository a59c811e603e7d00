package control;

import java.util.ArrayList;
import java.util.List;

public class TelemetryRegistry {
    public static final Object LOCK = new Object();
    public List entries = new ArrayList<>();
    public static volatile TelemetryRegistry instance;

    /**
     * Lazy singleton. The unlocked fast path reads a volatile field, and the locked recheck is
     * what prevents creating two instances.
     */
    public static TelemetryRegistry getInstance() {
        TelemetryRegistry result = instance;
        if (result != null) {
            return result;
        }
        synchronized(LOCK) {
            if (instance == null) {
                instance = new TelemetryRegistry();
            }
            return instance;
        }
    }

    /**
     * The entries list is a plain ArrayList with no locking here; callers must not clear it while
     * another thread uses it.
     */
    public void clearEntries() {
        entries.clear();
    }
}
