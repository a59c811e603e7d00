package com.connection.auth2;

import com.connection.connect.UserSession;

/**
 * Supplies loaded token data to a connection; accept reports whether the list was taken.
 */
public interface TokenProvider {
    boolean accept(LoadedTokenDataList loadedTokenDataList);

    UserSession getConnection();
}
