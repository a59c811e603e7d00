/*
 * Stand-in for the trading server (stubs/ only, not part of the app): the server side of the second factor of the
 * app's login, auth mode 5 (a security token: com.connection.auth2.AuthTokenMessage, message 775), for a user whose
 * users.txt row names one (tenth column "methods:secret": "5", or several devices "5.1,5.3" the user chooses from;
 * the token's secret in hex). The auth start (start(), Srp.start) names the methods; after the SRP exchange passed
 * (and the user chose a device) the app asks for the token's challenge:
 *   775/1 TOKEN_RESPONSE  client: the token request, naming the chosen device by its sub type ("3" for 5.3); again
 *                         for the device chosen after the security code screen's "Use another device"
 *   775/2 CHALLENGE       server: a new challenge for that device, 8 random digits (the app shows it, the user keys
 *                         it into the token)
 *   775/3 response        client: the code the token showed (token)
 *   775/4 AUTH_RESULT     server: status PASSED; for a wrong code the challenge again (775/2: the security code
 *                         screen keeps it and takes another code), then FAILED with the server's text in the token
 *                         field (AuthTokenMessage: a prompt, the attempt goes on; the app shows the text) and the
 *                         challenge that stands in its challenge field: the app reads every 775 into one message
 *                         (AuthenticationMessageReceiver), whose challenge the screen reads when it shows it again
 *   771/3 FINISH          server: "PASSED" (SessionAuthMessage: the authentication is complete), then the logon
 *   771/6                 client, instead of the code: read-only access (the security code screen's b2fButton); the
 *                         server finishes (771/3) and logs on read-only (READ_ONLY_ACCESS granted)
 * The token's code (code()): HMAC-SHA1(secret, challenge) cut to 8 digits as RFC 4226 cuts it.
 */
package standin;

import fix.tag.FieldTags;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The second factor of one login: the challenge sent and the result. */
public final class SecondFactor {

    static final int MESSAGE = 775;
    static final int SESSION_MESSAGE = 771;
    /** The token method of the auth start (AuthenticationProtocol.dispatchByMode: 5 = AuthTokenMessage). */
    static final String TOKEN = "5";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String secret;
    private String challenge;
    private boolean passed;
    private boolean failed;

    private SecondFactor(String secret) {
        this.secret = secret;
    }

    /** The second factor of a user: null without one. */
    static SecondFactor of(Book.User user) {
        String methods = methods(user);
        return methods.isEmpty() ? null : new SecondFactor(user.secondFactor.substring(methods.length() + 1));
    }

    /**
     * The methods field of the auth start: the user's token devices ("5", or several "5.1,5.3": the app lets the
     * user choose, SelectAuthDialog), "" (the default: no second factor) for a user without one.
     */
    static String methods(Book.User user) {
        String factor = user != null ? user.secondFactor : null;
        return factor != null && factor.startsWith(TOKEN) && factor.indexOf(':') > 0 ? factor.substring(0, factor.indexOf(':')) : "";
    }

    /** The auth start (Srp.start) naming the user's methods, with their names (AUTH_TOKEN_NAMES "5.1=...;5.3=..."). */
    static Fix.Out start(Book.User user) {
        Fix.Out start = Srp.start(methods(user));
        StringBuilder names = new StringBuilder();
        for (String method : methods(user).split(",")) {
            names.append(names.length() > 0 ? ";" : "").append(method).append("=Security token ").append(method);
        }
        return methods(user).isEmpty() ? start : start.put(FieldTags.AUTH_TOKEN_NAMES, names);
    }

    /** A client packet of the token exchange: int variant, int 775, int 1, int code, then the strings. */
    static boolean isMessage(byte[] packet) {
        return packet.length >= 16 && Auth.readInt(packet, 4) == MESSAGE;
    }

    /** 771/6 (BaseAuthProcessor.requestToken): the user goes on read-only instead of answering the challenge. */
    static boolean isReadOnlyRequest(byte[] packet) {
        return packet.length >= 16 && Auth.readInt(packet, 4) == SESSION_MESSAGE && Auth.readInt(packet, 12) == 6;
    }

    /** 771/3 FINISH "PASSED": the authentication is complete. */
    static byte[] finish() {
        return message(SESSION_MESSAGE, 3, "", "PASSED");
    }

    boolean passed() {
        return passed;
    }

    boolean failed() {
        return failed;
    }

    /** The answers to a client packet: a new challenge to each 775/1; to 775/3 the result (after the challenge again for a wrong code; FINISH once it passed). */
    byte[][] answer(byte[] packet) {
        int code = Auth.readInt(packet, 12);
        if (code == 1 && !passed && !failed) {
            challenge = String.format("%08d", RANDOM.nextInt(100_000_000));
            return new byte[][]{message(MESSAGE, 2, "", challenge, "", "")};
        }
        if (code == 3 && challenge != null && !passed && !failed) {
            String given = token(packet).trim();
            passed = MessageDigest.isEqual(code(secret, challenge).getBytes(StandardCharsets.US_ASCII),
                    given.getBytes(StandardCharsets.US_ASCII));
            return passed ? new byte[][]{message(MESSAGE, 4, "", "", "", "PASSED"), finish()}
                    : new byte[][]{message(MESSAGE, 2, "", challenge, "", ""), message(MESSAGE, 4, "", challenge, "Incorrect security code", "FAILED")};
        }
        failed = !passed;
        return new byte[0][];
    }

    /** The third string of a 775 packet (user name, challenge, token, status): the code the user entered. */
    private static String token(byte[] packet) {
        int at = 16;
        for (int i = 0; i < 2 && at + 4 <= packet.length; i++) {
            at += 4 + (Auth.readInt(packet, at) + 3) / 4 * 4;
        }
        int len = at + 4 <= packet.length ? Math.max(0, Math.min(Auth.readInt(packet, at), packet.length - at - 4)) : 0;
        return len == 0 ? "" : new String(packet, at + 4, len, StandardCharsets.US_ASCII);
    }

    /** The code the token shows for a challenge: HMAC-SHA1(secret, challenge), dynamic truncation, 8 digits. */
    public static String code(String secretHex, String challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(HexFormat.of().parseHex(secretHex), "HmacSHA1"));
            byte[] h = mac.doFinal(challenge.getBytes(StandardCharsets.US_ASCII));
            int at = h[h.length - 1] & 0x0f;
            int bin = ((h[at] & 0x7f) << 24) | ((h[at + 1] & 0xff) << 16) | ((h[at + 2] & 0xff) << 8) | (h[at + 3] & 0xff);
            return String.format("%08d", bin % 100_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A server packet as AuthenticationHandler.processXyzMessage reads it: header, int 1, type, 1, code, the strings. */
    private static byte[] message(int type, int code, String... fields) {
        return Srp.packet(type, code, fields);
    }
}
