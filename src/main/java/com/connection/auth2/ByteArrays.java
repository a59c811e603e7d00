package com.connection.auth2;

/**
 * Byte-array helpers of the key computations.
 */
public final class ByteArrays {

	private ByteArrays() {
	}

	/** The unsigned magnitude of a BigInteger.toByteArray() result: the sign byte 0 dropped. */
	public static byte[] normalize(byte[] bytes) {
		return CryptoUtil.stripLeadingZero(bytes);
	}
}
