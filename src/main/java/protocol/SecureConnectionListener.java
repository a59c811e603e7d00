/*
 * Outcomes of the secure handshake: redirect, successful start, certificate problem or failure.
 */
package protocol;

import com.connection.ssl.SslCertificateValidity;

public interface SecureConnectionListener {
    void onRedirect(String url);

    void onSecureStart();

    void onCertificateIssue(SslCertificateValidity certValidity);

	void onFailure();
}
