/*
 * Keeps an in-memory, static map from host to the certificates accepted for it, plus one listener
 * told about bad certificates. trustCertificate appends to a host's list, isTrusted checks
 * membership with equals, and forgetHost drops a host's whole list.
 */
package shared.app;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TrustedCertificateStore {
	public interface CertificateListener {
		void onBadCertificate(String host, X509Certificate cert, String reason);
	}
    
	/**
	 * Raw map keyed by host String, each value a List of X509Certificate; nothing is persisted.
	 */
	public static Map trustedCertificates = new HashMap();
	
	public static CertificateListener listener;

	/**
	 * The listener, when set, is notified, and true is returned in both branches, so callers
	 * always get true.
	 */
	public static boolean reportException(String host, X509Certificate cert, String message) {
		if (listener != null) {
			listener.onBadCertificate(host, cert, message);
			return true;
		}
		return true;
	}

	
	public static boolean isTrusted(String host, X509Certificate cert) {
		List certs = (List)trustedCertificates.get(host);
		return certs != null && certs.contains(cert);
	}

	public static void setListener(CertificateListener l) {
		listener = l;
	}
	
	public static void forgetHost(String host) {
		trustedCertificates.remove(host);
	}
	
	/**
	 * No duplicate check: trusting the same certificate twice stores it twice, which isTrusted
	 * still reports as trusted.
	 */
	public static void trustCertificate(String host, X509Certificate cert) {
		List certs = (List)trustedCertificates.get(host);
		if (certs == null) {
			certs = new ArrayList();
			trustedCertificates.put(host, certs);
		}
		certs.add(cert);
	}
}
