/*
 * Stand-in for the trading server (stubs/ only, not part of the app): the server side of the
 * app's password login in auth mode 1 (com.connection.auth2.KeyExchangeAuthMessage, message 777,
 * SRP-6 with SHA-1), with the user's password of users.txt. The app is the client:
 *   777/1 START            client: (nothing)
 *   777/2 INIT_AUTH        server: N (clientId, hex), g (clientKey, hex)
 *   777/3 RETURN_AUTH_CODE client: A = g^a mod N (authCode, hex)
 *   777/4 COMPUTE_AUTH...  server: salt s (serverValue, hex), B = 3v + g^b mod N (serverKey, hex)
 *   777/5 CHECK_LOGON...   client: M = H(H(N) xor H(g) | H(I) | s | A | B | K) (clientProof, hex)
 *   777/6 AUTH_RESULT      server: "PASSED" (authResult), H(A | M | K) (sessionKey, hex)
 * with x = H(s | H(I ":" P)), v = g^x, u = H(A | B), S = (A v^u)^b, K = H(S); numbers enter the hashes
 * as their unsigned big-endian bytes without leading zeros (the app's CryptoUtil.stripLeadingZero).
 * K is the session token the app keeps after the login (AuthenticationHandler.currentToken) and
 * spends on SSO (sso.AssoAuthenticator: response = H(challenge | K)); the server keeps it too.
 */
package standin;

import fix.tag.FieldTags;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

/** One SRP login of a connection: the server's numbers and the state of the exchange. */
final class Srp {

    /** Auth mode 1 unless -Dstandin.authMode=0 (the MD5 challenge of Auth). */
    static final boolean ENABLED = !"0".equals(System.getProperty("standin.authMode"));

    /**
     * The auth start (NS_AUTH_START, AuthenticationHandler.processProtocolParams) as the login reply carries it:
     * CHALLENGE = protocol version, PASSWORD_HASH = "mode;pwd level;methods;soft level;expiry ms;auth bits":
     * mode 1, a password (level 1), no second factor (empty methods: the default), no soft token, the password
     * good for 90 days, auth bit 1 = long passwords allowed (the whole password enters x).
     */
    static final String PROTOCOL_VERSION = "18";
    static final String PROTOCOL_PARAMS = "1;1;;0;7776000000;1";

    static final int MESSAGE = 777;
    /** The 1024-bit group of RFC 5054 (N a safe prime, g = 2); the client takes both from 777/2. */
    static final BigInteger N = new BigInteger("EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA"
            + "81D3383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BCF1885C529F566"
            + "660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3", 16);
    static final BigInteger G = BigInteger.valueOf(2);
    /** The multiplier the client subtracts (SRP-6: k = 3). */
    private static final BigInteger K3 = BigInteger.valueOf(3);

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String identity;
    private final BigInteger salt = new BigInteger(1, random(16));
    private final BigInteger verifier;
    private final BigInteger b = new BigInteger(1, random(32));
    private BigInteger a;
    private BigInteger bPublic;
    private byte[] key;
    private boolean passed;

    /** A login of the user; password null (no such user): a random one, so that no proof matches. */
    Srp(String login, String password) {
        identity = login == null ? "" : login.toLowerCase(Locale.ROOT);
        String p = password != null ? password : new BigInteger(1, random(16)).toString(16);
        byte[] inner = sha1(concat(identity.getBytes(StandardCharsets.US_ASCII), new byte[]{':'},
                p.getBytes(StandardCharsets.US_ASCII)));
        BigInteger x = new BigInteger(1, sha1(concat(bytes(salt), inner)));
        verifier = G.modPow(x, N);
    }

    /**
     * The login reply that starts auth mode 1 (Dispatcher.handleLoginMessage: CHALLENGE + PASSWORD_HASH); methods:
     * the user's second factor methods (SecondFactor.methods), "" = none.
     */
    static Fix.Out start(String methods) {
        Fix.Out start = new Fix.Out("A");
        start.put(FieldTags.CHALLENGE, PROTOCOL_VERSION);
        start.put(FieldTags.PASSWORD_HASH, PROTOCOL_PARAMS.replace(";;", ";" + methods + ";"));
        return start;
    }

    /** A client packet of mode 1: int 1, int 777, int 1, int code, then the ten strings. */
    static boolean isMessage(byte[] packet) {
        return packet.length >= 16 && Auth.readInt(packet, 4) == MESSAGE;
    }

    boolean passed() {
        return passed;
    }

    /** The session token K (SHA-1 of S) once the proof passed, else null. */
    BigInteger sessionToken() {
        return passed ? new BigInteger(1, key) : null;
    }

    /**
     * The server's answer to a client packet: 777/2 to START, 777/4 to the client's A, 777/6 PASSED to a matching
     * proof; null when the packet is out of turn, A is 0 mod N or the proof does not match (a refused login).
     */
    byte[] answer(byte[] packet) {
        int code = Auth.readInt(packet, 12);
        String[] f = fields(packet);
        if (code == 1 && a == null) {
            return message(2, "", N.toString(16), G.toString(16), "", "", "", "", "", "", "");
        }
        if (code == 3 && a == null) {
            a = new BigInteger(f[5], 16);
            if (a.mod(N).signum() == 0) {
                return null;
            }
            bPublic = K3.multiply(verifier).add(G.modPow(b, N)).mod(N);
            return message(4, "", "", "", "", salt.toString(16), "", bPublic.toString(16), "", "", "");
        }
        if (code == 5 && bPublic != null && key == null) {
            BigInteger u = new BigInteger(1, sha1(concat(bytes(a), bytes(bPublic))));
            BigInteger s = a.multiply(verifier.modPow(u, N)).mod(N).modPow(b, N);
            key = sha1(bytes(s));
            byte[] k = bytes(new BigInteger(1, key));
            byte[] hn = sha1(bytes(N));
            byte[] hg = sha1(bytes(G));
            for (int i = 0; i < hn.length; i++) {
                hn[i] ^= hg[i];
            }
            byte[] expected = sha1(concat(hn, sha1(identity.getBytes(StandardCharsets.US_ASCII)), bytes(salt), bytes(a),
                    bytes(bPublic), k));
            BigInteger proof = new BigInteger(f[7].isEmpty() ? "0" : f[7], 16);
            if (!MessageDigest.isEqual(bytes(new BigInteger(1, expected)), bytes(proof))) {
                return null;
            }
            passed = true;
            String confirmation = new BigInteger(1, sha1(concat(bytes(a), bytes(proof), k))).toString(16);
            return message(6, "", "", "", "", "", "", "", "", confirmation, "PASSED");
        }
        return null;
    }

    /** The ten strings of a 777 packet (userName, clientId, clientKey, serverId, serverValue, authCode, serverKey, clientProof, sessionKey, authResult). */
    static String[] fields(byte[] packet) {
        String[] f = new String[10];
        int at = 16;
        for (int i = 0; i < f.length; i++) {
            int len = at + 4 <= packet.length ? Auth.readInt(packet, at) : 0;
            at += 4;
            len = Math.max(0, Math.min(len, packet.length - at));
            f[i] = new String(packet, at, len, StandardCharsets.US_ASCII);
            at += (len + 3) / 4 * 4;
        }
        return f;
    }

    /**
     * A server packet as the client's AuthenticationHandler.processXyzMessage reads it: the 8-byte header of
     * AuthenticationHandler.wrapWithHeader ("#%#%", length), then int 1, 777, 1, the code and the ten strings.
     */
    static byte[] message(int code, String... fields) {
        return packet(MESSAGE, code, fields);
    }

    /** A server packet of the message type (777 here, 775 the second factor's), the same way. */
    static byte[] packet(int type, int code, String... fields) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int v : new int[]{1, type, 1, code}) {
            body.write(v >>> 24);
            body.write(v >>> 16);
            body.write(v >>> 8);
            body.write(v);
        }
        for (String s : fields) {
            byte[] b = s.getBytes(StandardCharsets.US_ASCII);
            byte[] len = new byte[4];
            Auth.writeInt(len, 0, b.length);
            body.write(len, 0, 4);
            body.write(b, 0, b.length);
            body.write(new byte[4], 0, (4 - b.length % 4) % 4);
        }
        byte[] msg = body.toByteArray();
        byte[] packet = new byte[8 + msg.length];
        packet[0] = '#';
        packet[1] = '%';
        packet[2] = '#';
        packet[3] = '%';
        Auth.writeInt(packet, 4, msg.length);
        System.arraycopy(msg, 0, packet, 8, msg.length);
        return packet;
    }

    /** The unsigned big-endian bytes without leading zeros. */
    static byte[] bytes(BigInteger n) {
        byte[] b = n.toByteArray();
        int i = 0;
        while (i < b.length - 1 && b[i] == 0) {
            i++;
        }
        return java.util.Arrays.copyOfRange(b, i, b.length);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
