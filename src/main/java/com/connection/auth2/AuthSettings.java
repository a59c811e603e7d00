package com.connection.auth2;

/**
 * Holds the names of the authentication settings: AuthSettings.AuthConfig is the configuration
 * the server sends at NS_AUTH_START (BaseAuthenticationHandler.AuthConfig). Not instantiated.
 */
public abstract class AuthSettings extends BaseAuthenticationHandler {

	private AuthSettings() {
	}
}
