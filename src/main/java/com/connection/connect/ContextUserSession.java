package com.connection.connect;

/**
 * The user session of a farm (market-data) authentication; its key is what the challenge answer encrypts.
 */
public interface ContextUserSession extends UserSession {
}
