package history;

import app.study.TimeSeriesKey;

/**
 * A data processor receives the data {@link #onData(TimeSeriesKey, TimeSeriesData) changes} together with
 * {@link #onError(TimeSeriesKey, TimeSeriesKey, String) errors}
 */
public interface DataCallback {

    /**
     * Called with new data for the key
     * 
     * @param key
     * @param data
     */
    void onData(TimeSeriesKey key, TimeSeriesData data);

    /**
     * The data processor is called on any error
     * 
     * @param key
     * @param panPoint
     * @param err
     */
    void onError(TimeSeriesKey key, TimeSeriesKey panPoint, String err);
}
