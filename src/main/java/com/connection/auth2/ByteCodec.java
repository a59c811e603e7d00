package com.connection.auth2;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Byte helpers of the authentication packets (4-byte big-endian ints, the packet class id) and the
 * key codec the app uses for values it stores (bytes XORed with a key, as Base64 text). An instance
 * is one authentication packet: its class id (4 bytes) followed by its payload.
 */
public final class ByteCodec {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public final int classId;
	public final byte[] payload;

	public ByteCodec(int classId, byte[] payload) {
		this.classId = classId;
		this.payload = payload != null ? payload : new byte[0];
	}

	public byte[] encode() {
		return toBytes();
	}

	/** The class id followed by the payload. */
	public byte[] toBytes() {
		byte[] out = new byte[4 + payload.length];
		System.arraycopy(intToBytes(classId), 0, out, 0, 4);
		System.arraycopy(payload, 0, out, 4, payload.length);
		return out;
	}

	/** The first 4 bytes as a big-endian int. */
	public static int bytesToInt(byte[] b) {
		return ((b[0] & 255) << 24) | ((b[1] & 255) << 16) | ((b[2] & 255) << 8) | (b[3] & 255);
	}

	public static int toInt(byte[] b) {
		return bytesToInt(b);
	}

	/** The int as 4 big-endian bytes. */
	public static byte[] intToBytes(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	public static byte[] encodeInt(int v) {
		return intToBytes(v);
	}

	/** The class id of an authentication packet: the int at byte offset 8. */
	public static int readClassId(byte[] packet) {
		byte[] id = new byte[4];
		System.arraycopy(packet, 8, id, 0, 4);
		return bytesToInt(id);
	}

	public static void fillRandom(byte[] bytes) {
		RANDOM.nextBytes(bytes);
	}

	/** Lower-case hex of the bytes; null for null. */
	public static String toHex(byte[] bytes) {
		if (bytes == null)
			return null;
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[i * 2] = HEX[(bytes[i] >> 4) & 15];
			out[i * 2 + 1] = HEX[bytes[i] & 15];
		}
		return new String(out);
	}

	/** The bytes of a hex text; null for null or text that is not hex. */
	public static byte[] fromHex(String hex) {
		if (hex == null || hex.length() % 2 != 0)
			return null;
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/** The data XORed with the key (repeated), as Base64 text; null for null data. */
	public static String encodeWithKey(byte[] data, byte[] key) {
		if (data == null)
			return null;
		return new String(Base64.getEncoder().encode(xor(data, key)), StandardCharsets.US_ASCII);
	}

	/** The reverse of encodeWithKey; null for null or text that is not Base64. */
	public static byte[] decodeWithKey(String text, byte[] key) {
		if (text == null)
			return null;
		try {
			return xor(Base64.getDecoder().decode(text.trim()), key);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static byte[] xor(byte[] data, byte[] key) {
		byte[] out = data.clone();
		if (key == null || key.length == 0)
			return out;
		for (int i = 0; i < out.length; i++)
			out[i] ^= key[i % key.length];
		return out;
	}
}
