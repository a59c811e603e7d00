/*
 * Stand-in for the trading server (stubs/ only, not part of the app): the SSO authentication
 * endpoint the app posts to (sso.AssoAuthenticator.requestSsoResult, the SSO base URL of the login
 * options' "simulate SSO base URL" setting, e.g. http://127.0.0.1:<httpPort>/sso/AuthenticateTWS).
 * First POST (form: user_name, acct_id, action, ...): an XML <Challenge value="hex"/> and a
 * JSESSIONID cookie. Second POST (same form + response, the cookie): response must be
 * SHA-1(challenge | K), K the session token of the user's SRP login (Srp); then
 * <Session XYZAB="session" USERID="user"><Token value="url"/></Session>: the SSO session is the
 * socket session's id (the HTTP side's SSO key, StandInServer.ssoSessions), the URL its SSO page.
 * Elements only, no text between them (SsoResponseHandler takes any text for an error).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** SSO challenge and response against the SRP session token. */
final class SsoAuth {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final StandInServer server;
    /** Open challenges: JSESSIONID of the first POST -> challenge (hex). */
    private final Map<String, String> challenges = new ConcurrentHashMap<>();

    SsoAuth(StandInServer server) {
        this.server = server;
    }

    void serve(HttpExchange ex) throws IOException {
        Map<String, String> form;
        try (InputStream in = ex.getRequestBody()) {
            form = form(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String sid = sessionOf(form.get("user_name"));
        BigInteger token = sid == null ? null : server.ssoTokens.get(sid);
        if (token == null) {
            xml(ex, null, "<ERROR type=\"no logged-in session with a session token\"/>");
            return;
        }
        String response = form.get("response");
        if (response == null) {
            String id = new BigInteger(64, RANDOM).toString(36);
            String challenge = new BigInteger(1, random(16)).toString(16);
            challenges.put(id, challenge);
            xml(ex, "JSESSIONID=" + id + "; Path=/", "<Challenge value=\"" + challenge + "\"/>");
            return;
        }
        String challenge = challenges.remove(String.valueOf(cookie(ex, "JSESSIONID")));
        BigInteger expected = challenge == null ? null
                : new BigInteger(1, Srp.sha1(concat(Srp.bytes(new BigInteger(challenge, 16)), Srp.bytes(token))));
        if (expected == null || !expected.equals(parseHex(response))) {
            xml(ex, null, "<ERROR type=\"invalid response\"/>");
            return;
        }
        Book.User user = server.ssoSessions.get(sid);
        String url = "http://127.0.0.1:" + server.getHttpPort() + "/sso/Login?session=" + sid;
        xml(ex, null, "<Session XYZAB=\"" + sid + "\" USERID=\"" + user.login + "\"><Token value=\""
                + url.replace("&", "&amp;") + "\"/></Session>");
    }

    /** The socket session of the logged-in user (its id is the HTTP side's SSO session). */
    private String sessionOf(String login) {
        for (Map.Entry<String, Book.User> e : server.ssoSessions.entrySet()) {
            if (e.getValue().login.equalsIgnoreCase(String.valueOf(login)) && server.ssoTokens.containsKey(e.getKey())) {
                return e.getKey();
            }
        }
        return null;
    }

    private static BigInteger parseHex(String s) {
        try {
            return new BigInteger(s, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String c : header.split(";")) {
                    c = c.trim();
                    if (c.startsWith(name + "=")) {
                        return c.substring(name.length() + 1);
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void xml(HttpExchange ex, String cookie, String body) throws IOException {
        if (cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", cookie);
        }
        StandInServer.respond(ex, 200, "text/xml", body);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
