package platform;

import javax.net.ssl.X509TrustManager;

import certificate.BasicChainCleaner;
import certificate.BasicTrustRootIndex;
import certificate.CertificateChainCleaner;

/**
 * The TLS support of the platform: builds the certificate chain cleaner for a trust manager, from the
 * CA certificates the trust manager accepts.
 */
public class TlsPlatform {
    private static final TlsPlatform PLATFORM = new TlsPlatform();

    public static TlsPlatform get() {
        return PLATFORM;
    }

    public CertificateChainCleaner buildCertificateChainCleaner(X509TrustManager trustManager) {
        return new BasicChainCleaner(new BasicTrustRootIndex(trustManager.getAcceptedIssuers()));
    }
}
