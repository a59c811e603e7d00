package com.connection.connect;

import com.connection.auth2.AuthToken;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;

/**
 * The user of a connection as authentication sees it: login name, password and stored tokens
 * (implemented by login.UserCredentials). The default methods give the names authentication uses.
 */
public interface UserSession {

	void refreshPassword();

	void setPaperUserName(String paperUserName);

	AuthToken getSelectedToken();

	boolean hasPaperUser();

	boolean isPaper();

	LoadedTokenDataList getLoadedTokens();

	String getLogin();

	String getAltLogin();

	/** The password as typed. */
	String getPassword();

	/** The password as sent in authentication. */
	String getLoginPassword();

	/** The key of the user's stored data ("S" + login). */
	String getLoginKey();

	boolean hasAltLogin();

	void setAltLogin(String altLogin);

	default String getLoginName() {
		return getLogin();
	}

	default String getUserName() {
		return getLogin();
	}

	/** The identity (I) of the password authentication. */
	default String getName() {
		return getLogin();
	}

	/** The password (P) of the password authentication. */
	default String getSubType() {
		return getLoginPassword();
	}

	/** Authentication logs on under the alternate name (a demo or paper system user) when there is one. */
	default boolean isAlternate() {
		return hasAltLogin();
	}

	default String getAlternateName() {
		return getAltLogin();
	}

	default String getKey() {
		return getLoginKey();
	}

	default LoadedTokenDataList getTokens() {
		return getLoadedTokens();
	}

	/** The stored token authentication uses, or null. */
	default LoadedTokenData loadTokenData() {
		AuthToken token = getSelectedToken();
		return token instanceof LoadedTokenData ? (LoadedTokenData) token : null;
	}

	/** The server named the demo system user to log on as. */
	default void setDemoUser(String demoUserName) {
		setAltLogin(demoUserName);
	}

	default void setPaperUser(String paperUserName) {
		setPaperUserName(paperUserName);
	}

	/** Ends the connection the user is authenticating on. */
	default void disconnect() {
		Connection.disconnectActive("authentication aborted");
	}
}
