package utils;

public interface AppState {
    /**
     * Default instance for network state
     */
    NetworkState DEFAULT = new DefaultBase();
}
