package certificate;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Walks the chain of certificates, removing any cruft appended by the server.
 */
public final class BasicChainCleaner extends CertificateChainCleaner {

	public final TrustRootIndex trustRootIndex;

	public BasicChainCleaner(final TrustRootIndex trustRootIndex) {
		this.trustRootIndex = trustRootIndex;
	}

	/**
	 * Returns a cleaned chain for {@code chain}. This method throws if the complete chain to a
	 * trusted CA certificate cannot be established.
	 *
	 * @param chain peer chain to be cleaned.
	 * @return a cleaned chain.
	 * @throws SSLPeerUnverifiedException if a valid chain cannot be resolved.
	 */
	@Override
    public List clean(List chain, String hostname) throws SSLPeerUnverifiedException {
		// The first certificate is taken as the peer's own; an empty chain makes removeFirst throw
		// NoSuchElementException.
		ArrayDeque<Certificate> queue = new ArrayDeque<>(chain);
		List<Certificate> result = new ArrayList<>();
		result.add(queue.removeFirst());
		boolean foundTrustedCertificate = false;

		search:
		for (int c = 0; c < 9; c++) {
			final X509Certificate toVerify = (X509Certificate) result.get(result.size() - 1);

			// If this cert has been signed by a trusted cert, use that. Add the trusted certificate
			// to the end of the chain unless it's already present. (That would happen if the first
			// certificate in the chain is itself a self-signed and trusted CA certificate.)
			final X509Certificate trustedCert = trustRootIndex.findIssuer(toVerify);
			if (trustedCert != null) {
				// Skips the duplicate when the leaf itself is the trusted certificate.
				if (result.size() > 1 || !toVerify.equals(trustedCert)) {
					result.add(trustedCert);
				}

				// A trusted cert that is not self-signed becomes the next one to verify, so the
				// walk goes on toward a root.
				if (verifySignedBy(trustedCert, trustedCert)) {
					return result; // The self-signed cert is a root CA. We're done.
				}
				foundTrustedCertificate = true;
				continue;
			}

			// Search for a certificate in the chain that signed this cert.
			for (Iterator<Certificate> i = queue.iterator(); i.hasNext(); /**/) {
				X509Certificate signingCert = (X509Certificate) i.next();
				if (verifySignedBy(toVerify, signingCert)) {
					// Removing the signer means a certificate is never reused, so cycles in the
					// sent chain cannot loop.
					i.remove();
					result.add(signingCert);
					continue search;
				}
			}

			// We've reached the end of the chain we sent. Give up now!
			if (foundTrustedCertificate) {
				return result;
			}
			throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + toVerify);
		}

		// Reached maximum chain length without reaching a self-signed certificate.
		throw new SSLPeerUnverifiedException("Certificate chain too long: " + result);
	}

	/**
	 * @return true if {@code cert} was signed by {@code signingCert}.
	 */
	public final boolean verifySignedBy(final X509Certificate cert, final X509Certificate signingCert) {
		// The cheap DN comparison runs before the costly signature check.
		if (!cert.getIssuerDN().equals(signingCert.getSubjectDN())) {
			return false;
		}
		try {
			final PublicKey publicKey = signingCert.getPublicKey();
			cert.verify(publicKey);
			return true;
		} catch (GeneralSecurityException verifyFailed) {
			return false;
		}
	}

	@Override
    public boolean equals(final Object other) {
		if (other == this) {
			return true;
		}
		// Two cleaners are equal when their trust indexes are equal.
		return (other instanceof BasicChainCleaner) && ((BasicChainCleaner) other).trustRootIndex.equals(trustRootIndex);
	}

	@Override
    public int hashCode() {
		return trustRootIndex.hashCode();
	}
}
