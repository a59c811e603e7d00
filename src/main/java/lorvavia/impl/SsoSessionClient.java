/*
 * Sends POST requests to an authentication service and carries a session cookie from one response
 * into the next request. exchangeDataWithBody reads the stored session id, clearing it first for
 * INIT actions and seamless-auth data, and sends it as a JSESSIONID cookie. After the reply it
 * replaces the id with the one extractSessionId finds in the response cookie. The volatile
 * sessionId field is the only instance state shared across calls. Static helpers map a
 * ServerEnvironment to endpoint URLs and probe HTTPS connectivity, logging results through the
 * platform accessor.
 */
package lorvavia.impl;

import AlvoVik.IPlatformAccessor;
import AlvoVik.ServerEnvironment;
import cookie.CookieReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class SsoSessionClient {
	
	/**
	 * Volatile, so a reset or update made by one thread is seen by threads reading the id for
	 * their next request.
	 */
	public volatile String sessionId;
	
	public SsoSessionClient() {
		super();
	}
	
	public static String getAuthenticatorUrl(ServerEnvironment env) {
		// Any environment without its own case falls through to the default endpoint.
		switch (env) {
		case QA: return "https://qa.tradeco.example/sso/AuthenticatorMgr";
		case INTERNAL: return "https://www.tradeco.example/sso/AuthenticatorMgr";
        case HK: return "https://hk.tradeco.example/sso/AuthenticatorMgr";
		case HANDYKEY_HK: return "https://hk.keyhost.example/sso/AuthenticatorMgr";
		case HANDYKEY: return "https://www.keyhost.example/sso/AuthenticatorMgr";
        case CN: return "https://cn.tradeco.example/sso/AuthenticatorMgr";
		case LOCAL_DEV:  return "http://localhost:8080/sso/AuthenticatorMgr";
		default: return "https://auth.tradeco.example/sso/AuthenticatorMgr";
		}
	}
	
	/** Test connectivity to the specified url using HTTPS */
	public static boolean testConnection(String url, IPlatformAccessor accessor) {
		try {
			URL urlObj = new URL(url);
			// For a plain http url, such as the LOCAL_DEV endpoint, this cast throws
			// ClassCastException, which the catch turns into a logged failure and false.
			HttpsURLConnection con = (HttpsURLConnection) urlObj.openConnection();
			con.setConnectTimeout(20000);
			con.setReadTimeout(30000);
			// Only establishing the connection is tested, and it is closed at once; no request
			// body is sent and no response is read.
			con.connect();
			con.disconnect();
			
			String msg = "SUCCESSFUL connection for url: " + url;
			accessor.saveActivation("LorvaVia Network", 2, msg);
			return true;
			
		} catch (Exception e) {
			String msg = "FAILED connection for url: " + url;
			accessor.logError("LorvaVia Network", msg, e);
			return false;
		}
	}
	
	public static String getQrCodeUrl(ServerEnvironment env) {
		String authUrl = getAuthenticatorUrl(env);
		// Derived by text replacement, e.g. ".../sso/AuthenticatorMgr" becomes ".../sso/qr-codes".
		authUrl = authUrl.replace("AuthenticatorMgr", "qr-codes");
		return authUrl;
	}
	
	public String exchangeData2(boolean isLoggingPkey, String url, String data, IPlatformAccessor accessor) {
		// With a null body, the form data itself becomes the POST body rather than a query string.
		return exchangeDataWithBody(isLoggingPkey, url, data, null, accessor);
	}
	
	/**
	 * Returns either the response text or a small JSON error object, because every Exception is
	 * caught and mapped to an error string.
	 */
	public String exchangeDataWithBody(boolean isLoggingPkey, String url, String data, JSONObject jsonBody, IPlatformAccessor accessor) {
		InputStreamReader reader = null;
		InputStream is = null;
		try {
			HttpURLConnection con;
			OutputStream os;
			PrintWriter pw;
			char[] buffer = new char[1024];
			StringBuilder ret = new StringBuilder();
			int read = 0;
	
			// The active check runs before any network work and again after the reply, so an app
			// that became inactive mid-request still gets the error object.
			if (!accessor.isActive()) return "{\"ERROR\": \"APP_NOT_CURRENTLY_ACTIVE\"}";  //$NON-NLS-1$
	
			if (isLoggingPkey) {
				accessor.saveActivation("LorvaVia Network", 2, "exchangeData " + url + "?" + data);
			}
			
			// The stored id is cleared for an INIT action on either manager url, or for the
			// seamless-auth marker, so these requests go out without a cookie.
			if (url != null && url.contains("LorvaViaMgr") && data.contains("ACTION=INIT&")) {
				setSessionId(null);
				if (isLoggingPkey) {
					accessor.saveActivation("LorvaVia Network", 2, "resetting m_sessionId");
				}
			} else if (url != null && url.contains("AuthenticatorMgr") && data.contains("ACTION=INIT&")) {
				setSessionId(null);
				if (isLoggingPkey) {
					accessor.saveActivation("LorvaVia Network", 2, "resetting m_sessionId");
				}
			} else if (url != null && data.contains("r&cr=")) {
				// for Seamless Auth, start with a fresh session
				setSessionId(null);
				if (isLoggingPkey) {
					accessor.saveActivation("LorvaVia Network", 2, "resetting m_sessionId for seamless auth");
				}
			}
			
			// Read after the resets above, so a cleared id means no Cookie header is sent.
			String sessionIdInfo = getSessionId();
			// to prevent caching
			if (data != null) {
				// Appended after the reset checks, e.g. "ACTION=INIT&x=1" becomes
				// "ACTION=INIT&x=1&ts=<millis>", making each request unique.
				data += ("&ts=" + String.valueOf(System.currentTimeMillis()));
			}
					
			if (isLoggingPkey) {
				accessor.saveActivation("LorvaVia Network", 2, "exchangeData with sessionID: " + (sessionIdInfo != null ? "<hidden>" : "null"));
			}
			
			// if we're using a body, send the data in the URL too
			String outURL = url;
			if (jsonBody != null) {
				// With a JSON body, the form data moves into the query string as url?data; without
				// a body, outURL stays equal to url.
				outURL += ("?" + data);
			}

			
			con = (HttpURLConnection) new URL(outURL).openConnection();
	
			// We are setting the doOutput to true
			// This means that we would like to write something as output
			// to the URL connection
				
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setConnectTimeout(20000);
			con.setReadTimeout(30000);
			if (jsonBody != null) {
				con.setRequestProperty( "Content-Type", "application/json; utf-8");
			}
			
			if (sessionIdInfo != null) {
				String hack_encodeCookie = "JSESSIONID=" + sessionIdInfo;
				con.setRequestProperty("Cookie", hack_encodeCookie);
			}
			
			os = con.getOutputStream();
	
			pw = new PrintWriter(os);
			// if we're using a body, then send the serialized JSON object
			if (jsonBody != null) {
				pw.print(jsonBody.toString());
			} else {
				pw.print(data);
			}
			// Closing the writer flushes and closes the output stream, finishing the request body
			// before the response is requested.
			pw.close();

			is = con.getInputStream();
			reader = new InputStreamReader(is);
	
			// read from the urlconnection via the inputstreamreader
			while ((read = reader.read(buffer)) > 0) {
				ret.append(buffer, 0, read);
			}
			
			String text = ret.toString();
			
			String sessionIdInfoNew = extractSessionId(isLoggingPkey, con, accessor);
			
			// A new id from the response always replaces the stored one. When the response has
			// none, the stored id is kept if one was sent, e.g. sent "abc", no cookie back, so
			// "abc" stays. If none was sent, it is set to null.
			if (sessionIdInfoNew != null || sessionIdInfo == null) {
				if (isLoggingPkey) {
					accessor.saveActivation("LorvaVia Network", 2, "new sessionIdInfo = " + (sessionIdInfoNew != null ? "<hidden>" : "null"));
				}
				setSessionId(sessionIdInfoNew);
			} else {
				if (isLoggingPkey) {
					accessor.saveActivation("LorvaVia Network", 1, "sessionIdInfo not reset. Current sessionID = " + (getSessionId() != null ? "<hidden>" : "null"));
				}
			}
	
			if (!accessor.isActive()) return "{\"ERROR\": \"APP_NOT_CURRENTLY_ACTIVE\"}";  //$NON-NLS-1$
			return text;
		} catch (ConnectException | SocketTimeoutException e) {
			accessor.logError("LorvaVia Network", "exchangeData() ConnectException", e);
			accessor.saveActivation("LorvaVia Network", 4, "exchangeData(): exchangeData " + url + "?" + data);
			
			// A timeout is recognised only by the exception message text; any other connect
			// failure maps to HTTP_CONNECTION_FAILED.
			if (e.getMessage().contains("Connection timed out")
					|| e.getMessage().contains("connect timed out")) {
				return "{\"ERROR\": \"CONNECTION_TIMED_OUT\"}";
			}
			return "{\"ERROR\": \"HTTP_CONNECTION_FAILED\"}";
		} catch (MalformedURLException e) {
			accessor.logError("LorvaVia Network", "exchangeData() MalformedURLException", e);
			accessor.saveActivation("LorvaVia Network", 4, "exchangeData(): exchangeData " + url + "?" + data);
			return "{\"ERROR\": \"HTTP_CONNECTION_FAILED\"}";
		} catch (Exception e) {
			accessor.logError("LorvaVia Network", "exchangeData() error", e);
			accessor.saveActivation("LorvaVia Network", 4, "exchangeData(): exchangeData " + url + "?" + data);
			return "{\"ERROR\": \"HTTP_CONNECTION_FAILED\"}";
		} finally {
			// Both streams are closed on every path, and a failure to close is logged rather than
			// thrown.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					accessor.logError("LorvaVia Network", "Stream Close", e);
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					accessor.logError("LorvaVia Network", "Stream Close", e);
				}
			}
		}
	}
	
	/**
	 * Keeps only ASCII letters, digits and dots, e.g. "ab-c.1=" becomes "abc.1".
	 */
	public final String stripInvalidChars(String s) {
		if (s == null) {
			return null;
		}
		return s.replaceAll("[^a-zA-Z0-9.]", "");
	}
	
	
	public String getDefaultUrl(ServerEnvironment env) {
		// Unlike getAuthenticatorUrl, only QA gets its own url here; every other environment gets
		// the default endpoint.
		if (env == ServerEnvironment.QA) {
			return "https://qa.tradeco.example/sso/AuthenticatorMgr";
		} else {
			return "https://auth.tradeco.example/sso/AuthenticatorMgr";
		}
	}

	public final String extractSessionId(boolean isLogging, HttpURLConnection con, IPlatformAccessor accessor) {
		// Looks up the session cookie on the finished connection; the result stays null when none
		// is found.
		HttpCookie hc = CookieReader.findSessionCookie(con);
		
		String sessionIdInfoNew = null;
		if (hc != null) {
	        sessionIdInfoNew = stripInvalidChars(hc.getValue());
		}
		
		if (isLogging) {
			// The log records the cookie name but hides its value.
			accessor.saveActivation("LorvaVia Network", 1, "temp log: cookie = " + ((hc != null) ? hc.getName() : "null") + "; " + (sessionIdInfoNew != null ? "<hidden>" : "null"));
		}
		return sessionIdInfoNew;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
