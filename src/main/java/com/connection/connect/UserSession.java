package com.connection.connect;

/**
 * The user of a connection: login name, password and stored tokens (login.UserCredentials).
 */
public interface UserSession {
}
