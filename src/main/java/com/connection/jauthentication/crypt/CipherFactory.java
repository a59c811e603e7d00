package com.connection.jauthentication.crypt;

import java.security.GeneralSecurityException;

import com.connection.connect.ConnectionParams;

import text.Logger;

/**
 * Makes the key exchange context of a secure-connect session and, once it has its session key, the
 * cipher of each direction.
 */
public final class CipherFactory {

	private CipherFactory() {
	}

	public static CipherContext create(ConnectionParams params, Logger log) {
		try {
			return CipherContext.generate();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("No RSA key generator for " + params, e);
		}
	}

	/** The cipher of one direction; null when the context has no session key or the cipher can't be made. */
	public static CryptoContext createCipher(CipherContext context, boolean inbound, Logger log) {
		try {
			return context.getSessionKey() == null ? null : new CryptoContext(context.getSessionKey(), inbound);
		} catch (GeneralSecurityException e) {
			log.err("CipherFactory: cannot make " + (inbound ? "inbound" : "outbound") + " cipher: " + e);
			return null;
		}
	}
}
