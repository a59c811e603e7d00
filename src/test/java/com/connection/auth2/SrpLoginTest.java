package com.connection.auth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.connection.connect.UserSession;
import digest.Sha1Digest;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import text.Logger;
import text.ServiceHost;
import text.ServiceRegistry;
import text.TokenProvider;

/**
 * The password login of auth mode 1 (NS_AUTH_START "1;..."): the app's SRP-6 client (KeyExchangeAuthMessage, 777
 * codes 1-6) against a textbook SRP-6 server (k = 3, SHA-1, x = H(s | H(I ":" P))) that knows the password "demo123".
 * The right password gives the proof the server expects and, on PASSED, the session token K the server holds (what
 * SSO spends); another password gives a proof the server refuses, and a result other than PASSED leaves no token.
 */
@RunWith(RobolectricTestRunner.class)
public class SrpLoginTest {
    private static final BigInteger N = new BigInteger("EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA"
            + "81D3383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BCF1885C529F566"
            + "660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3", 16);
    private static final BigInteger G = BigInteger.valueOf(2);

    private final List<byte[]> sent = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    @Test
    public void proofPassesOnlyWithThePasswordAndPassedKeepsTheServersKey() throws Exception {
        Sha1Digest.install();
        // the platform's token service keeps session tokens encrypted; here they are kept as they are
        ServiceRegistry.setHost(ChallengeLoginTest.proxy(ServiceHost.class, (name, args) -> !name.equals("getTokenService") ? null
                : ChallengeLoginTest.proxy(TokenProvider.class, (op, a) -> a[0] instanceof byte[] ? new EncryptedTokenData((byte[]) a[0]) : a[0])));
        AuthenticationHandler handler = login("demo", "demo124");
        assertFalse("the server refuses the proof of another password", serverAccepts);
        feed(handler, packet(6, "", "", "", "", "", "", "", "", "", "FAILED"));
        assertTrue("a refused result ends the round", events.contains("onComplete"));
        assertNull("a refused login keeps no session token", handler.getCurrentToken());

        sent.clear();
        events.clear();
        handler = login("demo", "demo123");
        assertTrue("the server accepts the proof of the right password", serverAccepts);
        feed(handler, packet(6, "", "", "", "", "", "", "", "", "", "PASSED"));
        assertTrue(events.contains("onAuthSuccess"));
        assertEquals("the session token is the server's K", serverKey, AuthenticationHandler.currentToken().getEntityToken());
    }

    private boolean serverAccepts;
    private BigInteger serverKey;

    /** Runs the exchange up to the client's proof (777/5), as the server with the password "demo123" sees it. */
    private AuthenticationHandler login(String login, String password) throws Exception {
        AuthenticationHandler handler = new AuthenticationHandler(controller(login, password), true,
                ChallengeLoginTest.proxy(Logger.class, (name, args) -> null));
        handler.processProtocolParams("18", "1;1;;0;7776000000;1", new HashMap<>());
        assertEquals("the client starts with 777/1", 1, code(sent.get(0)));

        feed(handler, packet(2, "", N.toString(16), G.toString(16), "", "", "", "", "", "", ""));
        BigInteger a = new BigInteger(field(sent.get(1), 5), 16);
        assertEquals(3, code(sent.get(1)));

        BigInteger salt = new BigInteger(1, new byte[]{0x5a, 0x17, 0x03, 0x7f, 0x11, 0x22, 0x33, 0x44});
        BigInteger x = new BigInteger(1, sha1(bytes(salt), sha1("demo:demo123".getBytes(StandardCharsets.US_ASCII))));
        BigInteger v = G.modPow(x, N);
        BigInteger b = new BigInteger(256, new SecureRandom());
        BigInteger bPublic = v.multiply(BigInteger.valueOf(3)).add(G.modPow(b, N)).mod(N);
        feed(handler, packet(4, "", "", "", "", salt.toString(16), "", bPublic.toString(16), "", "", ""));
        assertEquals(5, code(sent.get(2)));

        BigInteger u = new BigInteger(1, sha1(bytes(a), bytes(bPublic)));
        serverKey = new BigInteger(1, sha1(bytes(a.multiply(v.modPow(u, N)).modPow(b, N))));
        byte[] hn = sha1(bytes(N));
        byte[] hg = sha1(bytes(G));
        for (int i = 0; i < hn.length; i++) hn[i] ^= hg[i];
        BigInteger expected = new BigInteger(1, sha1(hn, sha1("demo".getBytes(StandardCharsets.US_ASCII)), bytes(salt),
                bytes(a), bytes(bPublic), bytes(serverKey)));
        serverAccepts = expected.equals(new BigInteger(field(sent.get(2), 7), 16));
        assertNotEquals(0, expected.signum());
        return handler;
    }

    private static void feed(AuthenticationHandler handler, byte[] p) throws Exception {
        handler.processIncoming(p, p.length);
    }

    private static int code(byte[] p) {
        return ByteBuffer.wrap(p).getInt(12);
    }

    /** The i-th string of a 777 packet (after the four ints). */
    private static String field(byte[] p, int index) {
        ByteBuffer buf = ByteBuffer.wrap(p);
        int at = 16;
        for (int i = 0; i < index; i++) at += 4 + (buf.getInt(at) + 3) / 4 * 4;
        return new String(p, at + 4, buf.getInt(at), StandardCharsets.US_ASCII);
    }

    /** A server packet as the dispatcher hands it over: "#%#%" + length, the 777 message, 5 zero bytes. */
    private static byte[] packet(int code, String... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : new int[]{0x23252325, 0, 1, 777, 1, code}) out.writeBytes(ByteBuffer.allocate(4).putInt(v).array());
        for (String f : fields) {
            out.writeBytes(ByteBuffer.allocate(4).putInt(f.length()).array());
            out.writeBytes(f.getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(new byte[(4 - f.length() % 4) % 4]);
        }
        out.writeBytes(new byte[5]);
        return out.toByteArray();
    }

    private static byte[] bytes(BigInteger n) {
        byte[] b = n.toByteArray();
        return b[0] == 0 && b.length > 1 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static byte[] sha1(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        for (byte[] p : parts) md.update(p);
        return md.digest();
    }

    /** The login's side of the handler: who logs in (I, P), where the packets go, what it is told. */
    private AuthenticationHandler.AuthenticationController controller(String login, String password) {
        UserSession user = ChallengeLoginTest.proxy(UserSession.class, (name, args) -> {
            if (name.equals("getName") || name.equals("getLogin")) return login;
            if (name.equals("getSubType")) return password;
            return null;
        });
        AuthenticationCallback results = ChallengeLoginTest.proxy(AuthenticationCallback.class, (name, args) -> {
            events.add(name);
            return null;
        });
        MobileAuthParams params = new MobileAuthParams();
        return ChallengeLoginTest.proxy(AuthenticationHandler.AuthenticationController.class, (name, args) -> {
            switch (name) {
                case "isReconnectAllowed": return true;
                case "isFallbackAllowed": return true;
                case "getUserSession": return user;
                case "getResultHandler": return results;
                case "getMobileAuthParams": return params;
                case "sendBytes": sent.add((byte[]) args[0]); return null;
                case "onAuthSuccess": events.add(name); return null;
                default: return null;
            }
        });
    }

}
