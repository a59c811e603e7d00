package com.connection.ssl;

/**
 * Why the secure-connect handshake could not use the server's key: its certificate dates, or another failure.
 */
public enum SslCertificateValidity {
	VALID, NOT_YET_VALID, EXPIRED, INVALID
}
