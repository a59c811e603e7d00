package com.connection.auth2;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import text.CoreUtils;
import text.Logger;

/**
 * Base for auth messages; helpers use big-endian ints and 4-byte-aligned fields.
 */
public abstract class AuthenticationMessage {
    public int flags = 0;
    public final Logger logger;

    public AuthenticationMessage(Logger logger) {
        this.logger = logger;
    }

    public abstract int getCode();

    public abstract int getMessageType();

    public abstract void process(AuthenticationProtocol authenticationProtocol, AuthenticationProtocol.AuthenticationCallback callback) throws UnsupportedEncodingException;

    public abstract byte[] toByteArray();

    /**
     * Big-endian; the mask with 255 stops sign extension, e.g. {0,0,1,0} gives 256.
     */
    public static int bytesToInt(byte[] b) {
        return ((b[0] & 255) << 24) | ((b[1] & 255) << 16) | ((b[2] & 255) << 8) | (b[3] & 255);
    }

    public static long bytesToLong(byte[] b) {
        return ((((long) b[0]) & 255) << 56) | ((((long) b[1]) & 255) << 48) | ((((long) b[2]) & 255) << 40) | ((((long) b[3]) & 255) << 32) | ((((long) b[4]) & 255) << 24) | ((((long) b[5]) & 255) << 16) | ((((long) b[6]) & 255) << 8) | (((long) b[7]) & 255);
    }

    public static byte[] intToBytes(int v) {
        byte[] b = new byte[4];
        b[0] = (byte) ((v >> 24) & 255);
        b[1] = (byte) ((v >> 16) & 255);
        b[2] = (byte) ((v >> 8) & 255);
        b[3] = (byte) (v & 255);
        return b;
    }

    /**
     * Big-endian: the highest byte goes into b[0].
     */
    public static byte[] longToBytes(long v) {
        byte[] b = new byte[8];
        b[0] = (byte) ((int) ((v >> 56) & 255));
        b[1] = (byte) ((int) ((v >> 48) & 255));
        b[2] = (byte) ((int) ((v >> 40) & 255));
        b[3] = (byte) ((int) ((v >> 32) & 255));
        b[4] = (byte) ((int) ((v >> 24) & 255));
        b[5] = (byte) ((int) ((v >> 16) & 255));
        b[6] = (byte) ((int) ((v >> 8) & 255));
        b[7] = (byte) ((int) (v & 255));
        return b;
    }

    // Length-prefixed, zero-padded to a multiple of four bytes.
    public static void writeBytes(OutputStream out, byte[] bytes) throws IOException {
        // Null is written as a zero-length field.
        if (bytes == null) {
            bytes = new byte[0];
        }
        out.write(intToBytes(bytes.length));
        out.write(bytes);
        // Padding example: 5 bytes gives x = 1, so 3 zero bytes follow.
        int x = bytes.length % 4;
        if (x > 0) {
            out.write(new byte[]{0, 0, 0, 0}, 0, 4 - x);
        }
    }

    private static byte[] readLengthBytes(InputStream in, int length) throws IOException {
        // Negative lengths from the wire are rejected before any buffer is allocated.
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        // Reads at most 8192 bytes at a time, so a large declared length alone does not allocate
        // that much up front.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // A stream that ends early raises EOFException reporting how many bytes arrived.
            if (n < 0) {
                throw new EOFException("Expected " + length + " bytes, stream ended after " + (length - remaining));
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Expects a 4-byte length, then that many bytes, then padding to a multiple of four; mirrors
     * writeBytes.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        byte[] no = new byte[4];
        // A single read may return fewer than four bytes; the count is not checked here.
        in.read(no, 0, no.length);
        int noOfBytes = bytesToInt(no);
        byte[] bytes = readLengthBytes(in, noOfBytes);
        int x = noOfBytes % 4;
        if (x > 0) {
            in.read(no, 0, 4 - x);
        }
        return bytes;
    }

    public static int readInt(InputStream in) throws IOException {
        byte[] no = new byte[4];
        in.read(no, 0, no.length);
        return bytesToInt(no);
    }

    public static void writeInt(OutputStream out, int i) throws IOException {
        out.write(intToBytes(i));
    }

    public static long readLong(InputStream in) throws IOException {
        byte[] no = new byte[8];
        in.read(no, 0, no.length);
        return bytesToLong(no);
    }

    public static void writeLong(OutputStream out, long i) throws IOException {
        out.write(longToBytes(i));
    }

    /**
     * Decodes as US-ASCII with the same length and padding layout as readBytes.
     */
    public static String readString(InputStream in) throws IOException {
        byte[] no = new byte[4];
        in.read(no, 0, no.length);
        int noOfBytes = bytesToInt(no);
        byte[] bytes = readLengthBytes(in, noOfBytes);
        String s = new String(bytes, "US-ASCII");
        int x = noOfBytes % 4;
        if (x > 0) {
            in.read(no, 0, 4 - x);
        }
        return s;
    }

    public static void writeString(OutputStream out, String s) throws IOException {
        if (s == null) {
            s = "";
        }
        // Characters outside ASCII are encoded by String.getBytes, so they do not round-trip.
        byte[] bytes = s.getBytes("US-ASCII");
        out.write(intToBytes(bytes.length));
        out.write(bytes);
        int x = bytes.length % 4;
        if (x > 0) {
            out.write(new byte[]{0, 0, 0, 0}, 0, 4 - x);
        }
    }

    public static boolean isVerbose() {
        return true;
    }

    public int getFlags() {
        return 0;
    }

    public Logger getLogger() {
        return this.logger;
    }

    public String describe() {
        StringBuffer s = new StringBuffer();
        s.append("0001").append("|");
        return s.toString();
    }

    public String toString() {
        return describe();
    }

    /**
     * Logs an error when isNotBlank reports true for the received name.
     */
    public void checkUserName(String userName) {
        if (CoreUtils.isNotBlank(userName)) {
            getLogger().err(String.format("Error: Received %s with userName in it - this is not expected", new Object[]{getClass().getSimpleName()}));
        }
    }
}
