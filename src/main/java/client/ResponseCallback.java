package client;

/**
 * Result of a notification-engine request: success with the server's status, or failure with a text.
 */
public interface ResponseCallback {

	void onSuccess(int status);

	void onFailure(String error);
}
