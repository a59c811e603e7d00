package utils;

public interface AppState {
    /**
     * Default instance for network state
     */
    NetworkState DEFAULT = new DefaultBase();

    /** The network state of the app. */
    NetworkState networkState = DEFAULT;

    NetworkState instance = DEFAULT;
}
