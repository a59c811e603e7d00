package sab.gt.activity.login;

/**
 * Notified when authentication succeeds; reports whether the flow began on the login activity.
 */
public interface LoginAuthCallback {
	/**
	 * If authentication ok, call this method.
	 */
	void onAuthenticationOk();

	boolean fromLoginActivity();
}
