/*
 * Indexes CA certificates by subject so that an issuer can be found for a certificate. findIssuer
 * looks up the certificate's issuer name and returns the first CA under that name whose public key
 * verifies the certificate's signature, or null. Insertion-ordered sets keep constructor order
 * among CAs that share a subject, and a repeated certificate is stored once.
 */
package certificate;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class BasicTrustRootIndex implements TrustRootIndex {

	public final Map<X500Principal, Set<X509Certificate>> subjectToCerts = new LinkedHashMap<>();

	public BasicTrustRootIndex(X509Certificate... caCerts) {
		for (X509Certificate caCert : caCerts) {
			X500Principal subject = caCert.getSubjectX500Principal();
			Set<X509Certificate> subjectCerts = subjectToCerts.get(subject);
			if (subjectCerts == null) {
				subjectCerts = new LinkedHashSet<>(1);
				subjectToCerts.put(subject, subjectCerts);
			}
			subjectCerts.add(caCert);
		}
	}

	@Override
    public X509Certificate findIssuer(X509Certificate cert) {
		final Set<X509Certificate> subjectCaCerts = subjectToCerts.get(cert.getIssuerX500Principal());
		if (subjectCaCerts == null) {
			return null;
		}
		for (X509Certificate caCert : subjectCaCerts) {
			final PublicKey publicKey = caCert.getPublicKey();
			try {
				// A failed verification of any kind moves on to the next CA with that subject.
				cert.verify(publicKey);
				return caCert;
			} catch (Exception ignored) {

			}
		}
		return null;
	}

	@Override
    public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		// Equality and hash follow the index contents.
		return (other instanceof BasicTrustRootIndex) && ((BasicTrustRootIndex) other).subjectToCerts.equals(subjectToCerts);
	}

	@Override
    public int hashCode() {
		return subjectToCerts.hashCode();
	}
}
