package listeners;

/**
 * Base of the FYI configuration listeners: a failure of the source they listen to.
 */
public interface BaseListener {

    void onError(String error);
}
