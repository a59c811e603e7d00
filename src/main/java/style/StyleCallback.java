/*
 * Gets the error or parsed reply StyleHandler produces per request.
 */
package style;

public interface StyleCallback {
    void onError(String message);

    void onResult(StyleResult styleResult);
}
