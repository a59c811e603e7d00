package com.connection.auth2;

/**
 * A stored authentication token (LoadedTokenData): its type and its bytes.
 */
public interface AuthToken {

	XYZSessionTokenType getTokenType();

	TokenByteData getTokenData();
}
