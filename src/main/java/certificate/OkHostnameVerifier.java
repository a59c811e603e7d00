/*
 * Checks that a TLS peer's leaf certificate covers the host being connected to, using its subject
 * alternative names. IP-address entries (type 7) are used for hosts that HostUtils sees as IP
 * addresses, DNS-name entries (type 2) otherwise. DNS names may use a single leading wildcard
 * label, matched by matchesHostname. An SSLException while reading the peer certificates, or a
 * failure to parse the names, gives no match instead of an exception.
 */
package certificate;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import netutil.HostUtils;

public final class OkHostnameVerifier implements HostnameVerifier {

	public static final OkHostnameVerifier INSTANCE = new OkHostnameVerifier();

	public static List allSubjectAltNames(X509Certificate certificate) {
		// IP entries come first, then DNS names.
		List<String> altIpAddresses = getSubjectAltNames(certificate, 7);
		List<String> altDnsNames = getSubjectAltNames(certificate, 2);
		List<String> result = new ArrayList<>(altIpAddresses.size() + altDnsNames.size());
		result.addAll(altIpAddresses);
		result.addAll(altDnsNames);
		return result;
	}

	public static List<String> getSubjectAltNames(X509Certificate certificate, int type) {
		List<String> result = new ArrayList<>();
		try {
			Collection<?> subjectAltNames = certificate.getSubjectAlternativeNames();
			if (subjectAltNames == null) {
				// An immutable empty list is returned here and on parse errors, while a successful
				// read returns a new mutable list.
				return Collections.emptyList();
			}
			for (Object subjectAltName : subjectAltNames) {
				List entry = (List) subjectAltName;
				// Malformed entries, null or lacking both a type and a value, are skipped.
				if (entry == null || entry.size() < 2) {
					continue;
				}
				Integer altNameType = (Integer) entry.get(0);
				if (altNameType == null) {
					continue;
				}
				if (altNameType == type) {
					String altName = (String) entry.get(1);
					if (altName != null) {
						result.add(altName);
					}
				}
			}
			return result;
		} catch (CertificateParsingException e) {
			return Collections.emptyList();
		}
	}

	@Override
    public boolean verify(String host, SSLSession session) {
		try {
			final Certificate[] certificates = session.getPeerCertificates();
			// Only the first certificate, the peer's own, is checked.
			X509Certificate certificate = (X509Certificate) certificates[0];
			return verifyName(host, certificate);
		} catch (SSLException e) {
			return false;
		}
	}

	public boolean verifyName(String host, X509Certificate certificate) {
		return HostUtils.isIpAddress(host) ? verifyIpAddress(host, certificate) : verifyDnsName(host, certificate);
	}

	public boolean matchesHostname(final String hostname, final String pattern) {
		// Check that hostname and pattern are well formed
		if (hostname == null || hostname.length() == 0 || hostname.startsWith(".") || hostname.endsWith("..")
			|| pattern == null || pattern.length() == 0 || pattern.startsWith(".") || pattern.endsWith("..")) {
			// Also rejects names ending in two dots, such as "x..".
			return false;
		}

		// Hostname and pattern are now end-with-dot normalized
		final String asciiHostname = hostname.endsWith(".") ? hostname : hostname + '.';
		final String safePattern = pattern.endsWith(".") ? pattern : pattern + '.';

		// Pattern is now lower case
		final String asciiPattern = safePattern.toLowerCase(Locale.US);

		// If pattern has no stars, then compare hostname and pattern directly
		if (!asciiPattern.contains("*")) {
			return asciiHostname.equals(asciiPattern);
		}

		// Pattern contains stars: only a single leading "*." is accepted
		if (!asciiPattern.startsWith("*.") || asciiPattern.indexOf('*', 1) != -1) {
			return false;
		}
		if (asciiHostname.length() < asciiPattern.length()) {
			return false;
		}
		// A bare "*." pattern never matches.
		if ("*.".equals(asciiPattern)) {
			return false;
		}

		// Drop the star in the pattern + drop the associated character to match in hostname
		final String patternSuffix = asciiPattern.substring(1);
		if (!asciiHostname.endsWith(patternSuffix)) {
			return false;
		}
		// The part matched by the star must not contain a dot
		final int lastIndex = asciiHostname.length() - patternSuffix.length();
		if (lastIndex > 0 && asciiHostname.lastIndexOf('.', lastIndex - 1) != -1) {
			return false;
		}

		return true;
	}

	public final boolean verifyDnsName(String host, X509Certificate certificate) {
		// Lowercased here because matchesHostname lowercases only the pattern.
		String lowercaseHost = host.toLowerCase(Locale.US);
		List<String> altNames = getSubjectAltNames(certificate, 2);
		for (String altName : altNames) {
			if (matchesHostname(lowercaseHost, altName)) {
				return true;
			}
		}
		return false;
	}

	public final boolean verifyIpAddress(String host, X509Certificate certificate) {
		List<String> altNames = getSubjectAltNames(certificate, 7); //type 7 - IP address
		for (int i = 0, size = altNames.size(); i < size; i++) {
			// A plain text comparison that ignores case, which matters for hex digits in IPv6
			// addresses.
			if (host.equalsIgnoreCase(altNames.get(i))) {
				return true;
			}
		}
		return false;
	}
}
