package com.connection.auth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.connection.connect.UserSession;
import digest.Md5Digest;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import text.Logger;

/**
 * The challenge login (auth mode 0) the login rests on: NS_AUTH_START "0" sends the user's 1690 request, a 1691
 * challenge is answered with 1692 = MD5(challenge XOR MD5(password)) under the challenge's key, 1693 decides.
 * Server packets as the dispatcher hands them over: payload (class id at 8) followed by 5 zero bytes.
 */
public class ChallengeLoginTest {
    private final List<byte[]> sent = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    @Test
    public void challengeIsAnsweredWithTheHashedPasswordAndTheResultDecides() throws Exception {
        Md5Digest.install();
        AuthenticationHandler handler = new AuthenticationHandler(controller("demo", "demo123"),
                proxy(Logger.class, (name, args) -> null));

        handler.processProtocolParams("0", "0", new HashMap<>());
        assertEquals(1, sent.size());
        ByteBuffer request = ByteBuffer.wrap(sent.get(0));
        assertEquals(1690, request.getInt(0));
        assertEquals("demo", new String(sent.get(0), 16, request.getInt(12), StandardCharsets.UTF_8));

        byte[] challenge = new byte[16];
        for (int i = 0; i < 16; i++) challenge[i] = (byte) (i * 17 + 3);
        handler.processIncoming(challengePacket(challenge, 424242), 49);
        assertEquals(2, sent.size());
        ByteBuffer answer = ByteBuffer.wrap(sent.get(1));
        assertEquals(1692, answer.getInt(0));
        assertEquals("the answer carries the challenge's key", 424242, answer.getInt(8));
        assertEquals(16, answer.getInt(12));
        byte[] pwd = md5("demo123".getBytes(StandardCharsets.UTF_8));
        byte[] xored = new byte[16];
        for (int i = 0; i < 16; i++) xored[i] = (byte) (challenge[i] ^ pwd[i]);
        byte[] got = new byte[16];
        System.arraycopy(sent.get(1), 16, got, 0, 16);
        assertArrayEquals(md5(xored), got);

        handler.processIncoming(resultPacket(1), 45);
        assertTrue("a refused result ends the round without success", events.contains("onComplete"));
        assertTrue(!events.contains("onAuthSuccess"));
        handler.processIncoming(resultPacket(0), 45);
        assertTrue(events.contains("onAuthSuccess"));
    }

    private static byte[] challengePacket(byte[] challenge, int key) {
        ByteBuffer p = ByteBuffer.allocate(49);
        p.putInt(4, 36).putInt(8, 1691).putInt(12, 2).putInt(16, 29).putInt(20, key).putInt(24, 21);
        p.position(28);
        p.put(challenge);
        return p.array();
    }

    private static byte[] resultPacket(int status) {
        ByteBuffer p = ByteBuffer.allocate(45);
        p.putInt(4, 32).putInt(8, 1693).putInt(12, 2).putInt(16, 24).putInt(24, status);
        return p.array();
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    /** The login's side of the handler: who logs in, where the packets go, what it is told. */
    private AuthenticationHandler.AuthenticationController controller(String login, String password) {
        UserSession user = proxy(UserSession.class, (name, args) -> {
            if (name.equals("getLoginName")) return login;
            if (name.equals("getPassword")) return password;
            return null;
        });
        AuthenticationCallback results = proxy(AuthenticationCallback.class, (name, args) -> {
            events.add(name);
            return null;
        });
        return proxy(AuthenticationHandler.AuthenticationController.class, (name, args) -> {
            switch (name) {
                case "isReconnectAllowed": return true;
                case "getUserSession": return user;
                case "getResultHandler": return results;
                case "sendBytes": sent.add((byte[]) args[0]); return null;
                case "onAuthSuccess": events.add(name); return null;
                default: return null;
            }
        });
    }

    interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            Object r = answer.answer(m.getName(), args);
            if (r == null && m.getReturnType() == boolean.class) return false;
            if (r == null && m.getReturnType() == long.class) return 0L;
            if (r == null && m.getReturnType() == int.class) return 0;
            return r;
        });
    }
}
