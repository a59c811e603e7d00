/*
 * Base for a feature-loading component that tracks readiness, an in-flight request flag and the
 * listeners to notify when features change; subclasses supply refreshFeatures. isAvailable is true
 * only while the object is neither ready nor requested, and deactivate clears readiness alone.
 * Listeners live in a copy-on-write list, so notifyListeners iterates a snapshot and the optional
 * clear afterwards does not disturb that loop.
 */
package utils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FeatureToggle {
    public boolean ready = false;
    /**
     * AtomicBoolean, so callers on different threads can read and reset it without locking.
     */
    public final AtomicBoolean requested = new AtomicBoolean(false);
    public final List<FeaturesHelper.FeatureListener> listeners = new CopyOnWriteArrayList();
    public final BaseLogger logger;

    public FeatureToggle(String loggerName) {
        // create logger
        logger = new BaseLogger(loggerName);
    }

    public void addListener(FeaturesHelper.FeatureListener listener) {
        // Duplicates by equals are skipped, so a listener is called once per notification.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public abstract void refreshFeatures(FeaturesHelper.FeatureCallback callback);

    public void deactivate() {
        this.setReady(false);
    }

    public void clearListeners() {
        this.listeners.clear();
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return this.ready;
    }

    public int listenerCount() {
        return this.listeners.size();
    }

    public BaseLogger getLogger() {
        return this.logger;
    }

    public void notifyListeners(boolean clearAfter) {
        this.getLogger().log("Notify AB features listeners: " + this.listeners.size(), true);
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            FeaturesHelper.FeatureListener listener = (FeaturesHelper.FeatureListener) iterator.next();
            listener.onChanged();
        }

        if (clearAfter) {
            this.clearListeners();
        }

    }

    public AtomicBoolean getRequested() {
        return this.requested;
    }
    public boolean isAvailable() {
        return !this.ready && !this.requested.get();
    }
}
