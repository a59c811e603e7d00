/*
 * Registers the device for push delivery in two JSON POSTs. register sends INIT_GEN with a SHA-256
 * of the device UUID and reads the hex values p, g, B and c. It then does a Diffie-Hellman step
 * and sends COMPL_GEN with A and a hash proof to the URL the first reply came from, carrying that
 * reply's JSESSIONID. postJson does each POST, follows 302 replies and can narrow the hostname
 * check to one allowed host. register returns most failures as a RegistrationResult holding only
 * an error, but IOException propagates.
 */
package com.raltara;

import com.connection.auth2.CryptoUtil;
import text.AppLog;
import text.CoreUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push registration REST interface
 */
public abstract class PushRegistration {

	/**
	 * On success, endpoint, endpointUrl, timestamp and the derived key are set and error is null.
	 * On failure, only error is set, key is null and timestamp is 0.
	 */
	public static class RegistrationResult {
		public final String endpoint;
		public final String endpointUrl;
		public final BigInteger key;
		/**
		 * This is the server time from the COMPLETE reply. Long.MAX_VALUE marks a value that could
		 * not be parsed, and toString shows it as dashes followed by the error.
		 */
		public final long timestamp;
		public final String error;
		
		public RegistrationResult(String endpoint, String endpointUrl, long timestamp, BigInteger key) {
			this(endpoint, endpointUrl, timestamp, key, null);
		}

		public RegistrationResult(String error) {
			this(null, null, 0, null, error);
		}

		public RegistrationResult(String endpoint, String endpointUrl, long timestamp, BigInteger key, String error) {
			super();
			this.endpoint = endpoint;
			this.endpointUrl = endpointUrl;
			this.timestamp = timestamp;
			this.key = key;
			this.error = error;
		}

		public String getError() {
			return this.error;
		}

		public String getEndpointUrl() {
			return this.endpointUrl;
		}

		public BigInteger getKey() {
			return this.key;
		}
		
		public long getTimestamp() {
			return this.timestamp;
		}

		@Override
		public String toString() {
			// The text shows only the first three hex digits of the key.
			return "K: " +  key.toString(16).substring(0, 3) + "... "
					+ "; Endpoint: " + endpoint
					+ " ; Timestamp: " + (timestamp == Long.MAX_VALUE ? "--; error=" + this.error : new Date(timestamp));
		}
	}
	
	/**
	 * Holds the result of one POST. A 200 reply sets body and sessionId. Any other code sets only
	 * error, and body and sessionId stay null.
	 */
	public static class RestResponse {
		public final String url;
		public final int responseCode;
		public final String body;
		/**
		 * This is the session id the caller passed in. When the caller passed none, it is read
		 * from the reply's Set-Cookie headers.
		 */
		public final String sessionId;
		public final String error;

		public RestResponse(String url, int responseCode, String body, String sessionId) {
			this(url, responseCode, body, sessionId, null);
		}

		public RestResponse(String url, int responseCode, String error) {
			this(url, responseCode, null, null, error);
		}

		public RestResponse(String url, int responseCode, String body, String sessionId, String error) {
			super();
			this.url = url;
			this.responseCode = responseCode;
			this.body = body;
			this.sessionId = sessionId;
			this.error = error;
		}

		public String getError() {
			return this.error;
		}

		public String getBody() {
			return body;
		}

		public String getSessionId() {
			return this.sessionId;
		}

		public String getUrl() {
			return url;
		}

		@Override
		public String toString() {
			return body;
		}
	}

	/**
	 * Extracts the JSESSIONID cookie value from provided HTTP connection
	 * @param connection
	 * @return sessionId
	 */
	public static String extractSessionId(final HttpURLConnection connection) {
		String sessionId = null;
		final List<String> headerFields = connection.getHeaderFields().get("Set-Cookie");
		if (headerFields != null) {
			for (String cookie : headerFields) {
				// The name is matched without regard to case. The substring skips the name plus
				// one character, the '=' separator. For example, 'JSESSIONID=abc; Path=/' gives
				// 'abc' after the cut at the first ';'.
				if (cookie.toUpperCase().startsWith("JSESSIONID")) {
					String sessionIdLine = cookie.substring("JSESSIONID".length() + 1);
					int fromIdx = sessionIdLine.indexOf(";");
					if (fromIdx > -1) {
						sessionIdLine = sessionIdLine.substring(0, fromIdx);
					}
					// An empty value is ignored. If several cookies match, the last non-empty one
					// is kept.
					if (sessionIdLine.length() > 0) {
						sessionId = sessionIdLine;
					}
				}
			}
		}
		return sessionId;
	}
	
	
	/**
	 * Calculates sha256 hash and converts it into hex string
	 */
	public static String sha256Hex(String val) {
		// SHA 256
		MessageDigest sha256;
		try {
			// Returns the string "0" when SHA-256 is unavailable, so callers always get a string
			// back.
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "0";
		}
		// The bytes use the platform default charset and pass through CryptoUtil.stripLeadingZero
		// before hashing.
		sha256.update(CryptoUtil.stripLeadingZero(val.getBytes()));
		byte[] digest = sha256.digest();
		if (digest == null) {
			return "0";
		}
		// Signum 1 keeps the value non-negative. toString(16) drops leading zero digits, so a
		// digest whose first byte is 0x0a gives a hex string that starts with 'a' and is shorter
		// than 64 characters.
		String s16hex = new BigInteger(1, digest).toString(16);
		return s16hex;
	}
	
	/**
	 * Sends Push registration to the HOST.
	 * @param host - {@linkplain PushRegistrationHost}
	 * @param headerUUID - unique id of the device, sent as its SHA-256 hash
	 * @param deviceIPAddress - device id sent with each request
	 * @param customer - app name, "IBKR" when empty
	 * @return {@link RegistrationResult}
	 * @throws IOException
	 */
	public static RegistrationResult register(PushRegistrationHost host, String headerUUID, String customer, String deviceIPAddress) 
			throws IOException {

		AppLog.logWithFlag(String.format("PushRegister.register:IB Push Endpoint Register Start @%s, uuid=%s, app=%s, deviceId=%s",
										   host.host(), headerUUID, customer, deviceIPAddress), true);
		RestResponse response;
		try {
			// SHA 256 of UUID
			String huuid	= sha256Hex(headerUUID);

			// An empty customer is replaced by a fixed default app name before it goes into the
			// INIT request.
			if (CoreUtils.isEmpty(customer)) {
				customer = "IBKR";
			}

			String paramsJson;
			{
				// Init request
				JSONObject data = new JSONObject();
				data.put("action", "INIT_GEN");
				data.put("huuid",  huuid);
				data.put("version","1");
				data.put("app",    customer);
				data.put("deviceId", deviceIPAddress);

				paramsJson = data.toString();
			}

			// The first POST goes to host.host() with no session id. The URL and session id from
			// its reply are reused for the second POST.
			response  = PushRegistration.postJson(host.host(), host.allowedSslHost(),  paramsJson, null);

			String restError = response.getError();
			String responseText = response.getBody();
			// An empty body or an error string from postJson ends registration here, carrying that
			// error text.
			if (CoreUtils.isEmpty(responseText) || CoreUtils.isNotBlank(restError)) {
				AppLog.error("PushRegister.register: Endpoint Register INIT failed");
				return new RegistrationResult(restError);
			}

			JSONObject jres = new JSONObject(responseText);
			// A missing RESULT counts as false. Any ERROR key fails the step, even when RESULT is
			// true.
			boolean iresult = jres.has("RESULT") ? jres.getBoolean("RESULT") : false;
			String serror = jres.has("ERROR") ? jres.getString("ERROR"): null;
			if (serror != null) {
				AppLog.error("PushRegister.register:INIT response contains ERROR: " + response);
				return new RegistrationResult("response contains ERROR");
			}

			if (iresult != true) {
				AppLog.error("PushRegister.register:INIT failed: " + response);
				return new RegistrationResult("INIT failed");
			}

			// All four values must be present as hex strings. p is the modulus and g the base for
			// modPow below, B is the server value raised to the local exponent, and c is mixed
			// into the proof hash.
			String p = jres.has("p") ? jres.getString("p") : null;
			String g = jres.has("g")  ? jres.getString("g") : null;
			String B = jres.has("B")  ? jres.getString("B"): null;

			String c = jres.has("c")  ? jres.getString("c"): null;

			if (p == null || g == null || B == null || c == null) {
				AppLog.error("PushRegister.register:Incomplete INIT response");
				return new RegistrationResult("Incomplete INIT response");
			}

			// Each value is parsed in radix 16. Malformed hex throws NumberFormatException, which
			// the catch below turns into a general error.
			BigInteger p_big = new BigInteger(p, 16);
			BigInteger g_big = new BigInteger(g, 16);
			BigInteger B_big = new BigInteger(B, 16);
			BigInteger c_big = new BigInteger(c, 16);

			String A;
			String A_c;
			String K__;

			{ // Diffie-Hellman style key exchange with a random 1024-bit exponent
				// A fresh random non-negative exponent below 2^1024 is drawn on every call.
				BigInteger b_big = new BigInteger(1024, new SecureRandom());

				// A = g^b mod p is sent to the server. k = B^b mod p is the shared value and is
				// never sent; only its hash is kept.
				BigInteger A_big = g_big.modPow(b_big, p_big);
				BigInteger k_big = B_big.modPow(b_big, p_big);

				// SHA 256
				MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
				// K is the SHA-256 of k's bytes after CryptoUtil.stripLeadingZero, read as a
				// non-negative number. It becomes the key in the result.
				sha256.update(CryptoUtil.stripLeadingZero(k_big.toByteArray()));
				BigInteger K_big = new BigInteger(1, sha256.digest());

				// SHA 256
				sha256 = MessageDigest.getInstance("SHA-256");
				// The proof CR is SHA-256 over c's bytes and then K's bytes. Swapping the two
				// update calls gives a different hash.
				sha256.update(CryptoUtil.stripLeadingZero(c_big.toByteArray()));
				sha256.update(CryptoUtil.stripLeadingZero(K_big.toByteArray()));
				BigInteger A_c_big = new BigInteger(1, sha256.digest());

				// The hex drops leading zeros. K__ is parsed back with radix 16 for the result, so
				// its value is unchanged.
				K__ = K_big.toString(16);
				A = A_big.toString(16);
				A_c = A_c_big.toString(16);
			}

			// Exchange request
			{
				JSONObject data = new JSONObject();
				data.put("action", "COMPL_GEN");
				data.put("A",  A);
				data.put("CR", A_c);
				data.put("deviceId", deviceIPAddress);

				paramsJson = data.toString();
			}
			
			// This goes to response.getUrl(), which is the final URL when INIT was redirected. It
			// carries the INIT session id, so both steps send the same JSESSIONID.
			RestResponse exchangeResponse = PushRegistration.postJson(response.getUrl(), host.allowedSslHost(), paramsJson, response.getSessionId());
			String exchangeResponseText = exchangeResponse.getBody();
			
			// A non-200 COMPLETE reply has a null body, so it also ends here with this message.
			if (CoreUtils.isEmpty(exchangeResponseText)) {
				AppLog.error("PushRegister.register:Empty COMPLETE response");
				return new RegistrationResult("Empty COMPLETE response");
			}

			JSONObject jres2 = new JSONObject(exchangeResponseText);
			boolean iresult2 = jres2.has("RESULT") ? jres2.getBoolean("RESULT") : false;
			String serror2 = jres2.has("ERROR") ? jres2.getString("ERROR"): null;
			if (serror2 != null) {
				AppLog.error("COMPLETE response contains ERROR: " + exchangeResponse);
				return new RegistrationResult("COMPLETE response contains ERROR");
			}

			if (iresult2 != true) {
				AppLog.error("PushRegister.register:COMPLETE failed: " + exchangeResponse);
				return new RegistrationResult("COMPLETE failed");
			}

			// t, ENDPOINT and ENDPOINT_URL must all be present. t arrives as a string and is
			// parsed below.
			String timestamp = jres2.has("t") ? jres2.getString("t"): null;
			String endpoint = jres2.has("ENDPOINT") ? jres2.getString("ENDPOINT") : null;
			String endpointURL = jres2.has("ENDPOINT_URL") ? jres2.getString("ENDPOINT_URL") : null;

			String K_ = K__;

			if (timestamp == null || endpoint == null || endpointURL == null) {
				AppLog.error(String.format("PushRegister.register:Incomplete COMPLETE response: time=\"%s\", endpoint=\"%s\", endpointURL=\"%s\"",
											timestamp, endpoint, endpointURL));
				return new RegistrationResult("Incomplete COMPLETE response");
			}

			long timestampLong;
			try {
				// A t that is not a decimal long still gives a successful result, marked with
				// Long.MAX_VALUE.
				timestampLong = Long.parseLong(timestamp);
			} catch (Exception e) {
				AppLog.error(e);
				timestampLong = Long.MAX_VALUE;
			}

			RegistrationResult result = new RegistrationResult(endpoint, endpointURL, timestampLong, new BigInteger(K_, 16));
			AppLog.log("PushRegister.register completed:" + result);
			return result;
		} catch (JSONException | NoSuchAlgorithmException | NumberFormatException e) {
			e.printStackTrace();
			AppLog.error(e);
			return new RegistrationResult("general error");
		}
	}

	/**
	 * Matches the exact host or any subdomain, ignoring case. With allowed "example.com", both
	 * "example.com" and "api.example.com" pass, but "badexample.com" fails because the suffix
	 * check needs the leading dot.
	 */
	private static boolean matchesAllowedHost(final String hostname, final String allowedHost) {
		// A null on either side rejects the host.
		if (hostname == null || allowedHost == null) {
			return false;
		}
		String host = hostname.toLowerCase(Locale.ROOT);
		String allowed = allowedHost.trim().toLowerCase(Locale.ROOT);
		return host.equals(allowed) || host.endsWith("." + allowed);
	}

	/**
	 * Posts JSON to the endpoint.
	 * @param url
	 * @param allowedHost host accepted by the injected hostname verifier
	 * @param parameters
	 * @param sessionId
	 * @throws IOException 
	 */
	public static RestResponse postJson(final String url, final String allowedHost, final String parameters, final String sessionId) throws IOException {
		URL _url = new URL(url);
		
		AppLog.logWithFlag(String.format("PushRegister.restRequestJSON->Sending 'POST' request to URL \"%s\", post data \"%s\" ", url, parameters), true);

		byte[] bytes = parameters.getBytes(StandardCharsets.UTF_8);
		int    len = bytes.length;
		
		// NOTE: try append session id in session-holding connection
		if (!CoreUtils.isEmpty(sessionId)) {
			_url = new URL(url + ";jsessionid=" + sessionId);
		}

		// Create connection
		HttpURLConnection con = (HttpURLConnection) _url.openConnection();
		
		// Only an HTTPS connection with a non-blank allowedHost gets the custom verifier. Plain
		// HTTP, or a blank host, keeps the default behaviour.
		if ((con instanceof HttpsURLConnection)
				&& CoreUtils.isNotBlank(allowedHost)) {
			HttpsURLConnection _con = ((HttpsURLConnection) con);
			AppLog.warning(String.format("PushRegister.restRequestJSON->injected SSL HostnameVerifier to accept \"%s\"", allowedHost));
			_con.setHostnameVerifier(new HostnameVerifier() {
				
				@Override
				public boolean verify(final String hostname, SSLSession session) {
					// Both checks must pass: the name must match allowedHost, and the platform
					// default verifier must also accept the session for that name.
					return matchesAllowedHost(hostname, allowedHost)
							&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				}
			});
		}
		
		DataOutputStream writer = null;
		BufferedReader reader = null;
		InputStreamReader reader2 = null;
		try {
			con.setDoInput(true);
			// Redirects are handled by hand below, so each hop goes back through postJson and gets
			// the same verifier, body and session id.
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod("POST");
			// Connect times out after 20 s and reads after 30 s. A timeout reaches the caller as
			// an IOException.
			con.setConnectTimeout(20_000);
			con.setReadTimeout(30_000);
			con.setRequestProperty("User-Agent", "Mozilla/5.0");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept",       "application/json");
			con.setRequestProperty("charset",      "utf-8");
			con.setRequestProperty("Accept-Language", "UTF-8");
			// The length is the UTF-8 byte count, not the character count; for example, "é" counts
			// as 2.
			con.setRequestProperty("Content-Length", Integer.toString(len));
			con.setUseCaches(false);
	
			// Send post request
			writer = new DataOutputStream(con.getOutputStream());
			writer.write(bytes);
			writer.flush();
	
			// Response
			int responseCode = con.getResponseCode();
			AppLog.debug("PushRegister.restRequestJSON->Response Code: " + responseCode);
	
			{
				// A 302 posts the same body and session id to the Location header through a new
				// recursive call. Other 3xx codes fall into the error branch.
				if (responseCode == 302) { // only 302 is followed here, all other non-200 responses are handled as error
					String location = con.getHeaderField("Location");
					AppLog.log("PushRegister.restRequestJSON->Redirection to " + location);
					return PushRegistration.postJson(location, allowedHost, parameters, sessionId);
				} else if (responseCode != 200) {
					AppLog.error("PushRegister.restRequestJSON->Response Code: \"" + responseCode + "\". Expected: 200"
							+ "; responseMessage: \"" + con.getResponseMessage() + "\"");
					// The body is not read. The response holds only the url, the code and an error
					// text.
					RestResponse restResponse = new RestResponse(url, responseCode, "Response Code: " + responseCode);
					return restResponse;
				}
			}
	
			// The reader uses the platform default charset. readLine drops line breaks, so a body
			// of several lines is joined into one string.
			reader2 = new InputStreamReader(con.getInputStream());
			reader = new BufferedReader(reader2);
			String inputLine;
			StringBuffer response1 = new StringBuffer();
	
			while ((inputLine = reader.readLine()) != null) {
				response1.append(inputLine);
			}
	
			String responseText = response1.toString();
			AppLog.debug("PushRegister.restRequestJSON->response: " + responseText);
	
			// NOTE: take sessionId only on first create. don't overwrite
			String sessionId1 = sessionId;
			if (CoreUtils.isEmpty(sessionId1)) {
				sessionId1 = extractSessionId(con);
				AppLog.debug("PushRegister.restRequestJSON Get sessionId: " + sessionId1);
			}
			
			// The url is stored as given, without the ;jsessionid suffix, so passing it back with
			// the session id does not add the suffix twice.
			RestResponse ret = new RestResponse(url, responseCode, responseText, sessionId1);
			return ret;
		} finally {
			if (writer != null) {
				try {writer.close();} catch (Exception e2) {AppLog.error(e2);}
			}
			if (reader != null) {
				try {reader.close();} catch (Exception e2) {AppLog.error(e2);}
			}
			if (reader2 != null) {
				try {reader2.close();} catch (Exception e2) {AppLog.error(e2);}
			}
			con.disconnect();
		}
	}
}
