package app.shared.ui.component;

/**
 * Interface for views that cache their measure and can invalidate that cache.
 */
public interface MeasureInvalidatable {
    /**
     * Invalidate the cached measure.
     */
    void invalidateMeasureCache();
}
