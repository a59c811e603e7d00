package history;

/**
 * Listener for time series responses.<br>
 * Same listener is stored within TimeSeriesManagers' processors
 * 
 */
public interface ReplayListener {
    /**
     * Event - incoming (tick data or snapshot)
     * 
     * @param time
     *            - t result
     */
    void onIncoming(TimeSeriesInfo time);

    /**
     * 
     * Event - failure
     * 
     * @param reason
     * @param reqId
     * @param serverId
     * @param type
     */
    void onFailure(String reason, String reqId, String serverId, Integer type);
}
