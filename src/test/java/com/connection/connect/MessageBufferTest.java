package com.connection.connect;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The receive buffer that the stream reader fills and the dispatcher cuts frames from. */
public class MessageBufferTest {

    private static byte[] bytes(String s) {
        return s.replace('|', '\u0001').getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void framesArriveInPiecesLargerThanTheBufferAndAreConsumedOneByOne() {
        MessageBuffer buffer = new MessageBuffer();
        StringBuilder body = new StringBuilder("35=i|");
        for (int i = 0; i < 60; i++) body.append("7").append(i).append("=12.5|");
        String first = "8=FIX.4.1|9=" + body.length() + "|" + body + "10=000|";
        String second = "8=FIX.4.1|9=0005|35=u|10=000|";
        byte[] all = bytes(first + second);

        buffer.append(all, 100);
        byte[] rest = new byte[all.length - 100];
        System.arraycopy(all, 100, rest, 0, rest.length);
        buffer.append(rest, rest.length);

        assertEquals(all.length, buffer.getLength());
        int start = buffer.findBodyStart();
        assertEquals("35=i", new String(buffer.getData(), start, 4, StandardCharsets.US_ASCII));

        buffer.consume(first.length());
        assertEquals(second.length(), buffer.getLength());
        assertEquals("35=u", new String(buffer.getData(), buffer.findBodyStart(), 4, StandardCharsets.US_ASCII));
    }
}
