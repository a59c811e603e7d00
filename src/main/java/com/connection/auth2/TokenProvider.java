package com.connection.auth2;

import com.connection.connect.TokenPromptInfo;
import com.connection.connect.UserSession;

/**
 * Supplies loaded token data to a connection; accept reports whether the list was taken.
 */
public interface TokenProvider {
    boolean accept(LoadedTokenDataList loadedTokenDataList);

    UserSession getConnection();

    /** The title and message to show when the user is asked for the tokens; null for none. */
    default TokenPromptInfo promptInfo() {
        return null;
    }
}
