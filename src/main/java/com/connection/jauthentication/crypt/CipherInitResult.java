package com.connection.jauthentication.crypt;

import com.connection.ssl.SslCertificateValidity;

/**
 * The outcome of CipherContext.init: success, or the reason the server's challenge was refused.
 */
public class CipherInitResult {

	public static final CipherInitResult SUCCESS = new CipherInitResult(SslCertificateValidity.VALID);

	public final SslCertificateValidity validity;

	public CipherInitResult(SslCertificateValidity validity) {
		this.validity = validity;
	}

	public boolean isSuccess() {
		return validity == SslCertificateValidity.VALID;
	}

	public SslCertificateValidity getValidity() {
		return validity;
	}
}
