package com.connection.auth2;

import text.HttpError;

/**
 * The parameters of one mobile authentication (login) attempt: what the user asked for (read-only,
 * TST, publishing a soft token, regenerating), the configuration the server answered with, and the
 * error that started a new attempt.
 */
public class MobileAuthParams {

	/** How the bytes of an authentication message are sent. */
	public enum XYZAuthMessageType {
		PLAIN_BYTES, KSMAG_ENCODED
	}

	/** A mask with the given bit numbers set, as decimal text (for example the token types a client supports). */
	public static String encode(int... bits) {
		long mask = 0L;
		for (int bit : bits)
			mask |= 1L << bit;
		return Long.toString(mask);
	}

	/** A login with a typed password; a token-only login clears it. */
	public boolean password = true;
	public boolean readOnlyRequested;
	public boolean tstRequested;
	public boolean useTst;
	public boolean softTokenOk;
	public boolean pinLogin;
	public boolean publishRequested;
	public boolean regenerateRequested;
	public boolean xyzAuth;
	public String tokenTypeName;
	/** The session token types (XYZSessionTokenType.xyzMaskId bits) the client sends hashes of. */
	public long xyzMask;
	public HttpError error;
	public BaseAuthenticationHandler.AuthConfig authConfig;
	public AuthMethod authMethod = AuthMethod.NULL_TYPE;

	public MobileAuthParams() {
	}

	/** Takes the server's configuration; the login's method is its soft level. */
	public void applyConfig(BaseAuthenticationHandler.AuthConfig config) {
		authConfig = config;
		authMethod = config != null ? AuthMethod.fromId(Integer.valueOf(config.getSoftLevel())) : AuthMethod.NULL_TYPE;
	}

	/** The server asked for a soft token: publish one after the login. */
	public void addSoftTokenToPublish() {
		publishRequested = true;
	}

	public void setError(HttpError error) {
		this.error = error;
	}

	public HttpError getHttpError() { return error; }
	public BaseAuthenticationHandler.AuthConfig getAuthConfig() { return authConfig; }
	public AuthMethod getAuthMethod() { return authMethod; }
	public boolean hasPassword() { return password; }
	public boolean isReadOnlyRequested() { return readOnlyRequested; }
	public boolean isTstRequested() { return tstRequested; }
	public boolean shouldUseTst() { return useTst; }
	public boolean isSoftTokenOk() { return softTokenOk; }
	public boolean isPinLogin() { return pinLogin; }
	public boolean isPublishRequested() { return publishRequested; }
	public boolean isRegenerateRequested() { return regenerateRequested; }
	/** The session runs the XYZ (secure-connect) authentication. */
	public boolean requiresXyzAuth() { return xyzAuth; }
	public String getTokenTypeName() { return tokenTypeName; }
	public long getXyzMask() { return xyzMask; }

	@Override
	public String toString() {
		return "MobileAuthParams[method=" + authMethod + ", readOnly=" + readOnlyRequested + ", tst=" + tstRequested
				+ ", publish=" + publishRequested + ", regenerate=" + regenerateRequested + ", xyz=" + xyzAuth + "]";
	}
}
