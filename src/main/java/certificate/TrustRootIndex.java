package certificate;

import java.security.cert.X509Certificate;

/**
 * Index of trusted CA certificates: finds the trusted certificate that issued (and signed) a given
 * certificate, or null.
 */
public interface TrustRootIndex {

    X509Certificate findIssuer(X509Certificate cert);
}
