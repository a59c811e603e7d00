package history;

/**
 * Pan direction of a time series request
 */
public enum TimeSeriesPan {
    /**
     * No pan
     */
    NONE(0),
    /**
     * If it's forward pan
     */
    FORWARD(+1),
    /**
     * If it's backward pan
     */
    BACKWARD(-1);

    /** Direction of the pan */
    private final int m_directionKey;

    /**
     * directionKey is +1 forward, -1 backward, 0 none.
     */
    private TimeSeriesPan(int directionKey) {
        m_directionKey = directionKey;
    }

    public boolean isPan() {
        return this != NONE;
    }

    public static boolean isPan(TimeSeriesPan pan) {
        return pan != null && pan.isPan();
    }

    public int directionKey() {
        return m_directionKey;
    }

    public boolean isBackward() {
        return this == TimeSeriesPan.BACKWARD;
    }
}
