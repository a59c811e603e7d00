/*
 * Callback taking AllowedFeatures plus an allowed flag; it reports ready unless overridden.
 */
package control;

public interface LoginStateListener {
    default boolean isReady() {
        return true;
    }

    void notifyResult(AllowedFeatures result, boolean allowed);
}
