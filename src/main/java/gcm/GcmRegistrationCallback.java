/*
 * Receives either an error message or a registration id, with newToken telling a fresh token from
 * a reused stored one.
 */
package gcm;

public interface GcmRegistrationCallback {
	void onError(String errorMsg);

	void onRegistered(String registrationId, boolean newToken);
}
