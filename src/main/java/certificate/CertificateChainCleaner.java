/*
 * Base for certificate chain cleaners: get asks the current TLS platform to build one for the
 * given trust manager, and subclasses implement clean.
 */
package certificate;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import platform.TlsPlatform;

public abstract class CertificateChainCleaner {

	public static CertificateChainCleaner get(final X509TrustManager trustManager) {
		return TlsPlatform.get().buildCertificateChainCleaner(trustManager);
	}

	/** Returns a cleaned chain for {@code chain}. */
	public abstract List clean(List chain, String hostname) throws SSLPeerUnverifiedException;
}
