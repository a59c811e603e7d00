package response;

/**
 * Result of a notification-settings request: the server's status code, or an error text.
 */
public interface ResponseCallback {

	void onSuccess(int code);

	void onError(String error);
}
