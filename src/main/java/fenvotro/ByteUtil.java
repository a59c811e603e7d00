/*
 * Static byte helpers: a UTF-8 charset, byte-range comparison, offset and count bounds checks,
 * byte-order reversal, and rethrowing any throwable without declaring it.
 */
package fenvotro;

import java.nio.charset.Charset;

public abstract class ByteUtil
{
	public static final Charset  UTF8      = Charset.forName(   "UTF-8");

	public static boolean regionEquals(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount)
	{
		for (int i = 0; i < byteCount; i++) {
			if (a[i + aOffset] != b[i + bOffset]) {
	            return false;
	        }
	    }
	    return true;
	}

	public static void checkOffsetAndCount(long size, long offset, long byteCount)
	{
		// OR-ing offset and byteCount gives a negative result when either one is negative. For
		// example, size 10, offset 4, byteCount 7 throws, because only 6 bytes remain.
		if( (offset | byteCount) < 0L || offset > size || size - offset < byteCount) {
			throw new ArrayIndexOutOfBoundsException(String.format("size=%s offset=%s byteCount=%s", new Object[]{Long.valueOf(size), Long.valueOf(offset), Long.valueOf(byteCount)}));
		}
	}

	public static int reverseBytesInt(int i)
	{
		// Each byte is masked and shifted to its mirrored position, so 0x11223344 becomes
		// 0x44332211.
		return (i & 255) << 24 | (-16777216 & i) >>> 24 | (16711680 & i) >>> 8 | (65280 & i) << 8;
	}

	public static short reverseBytesShort(short s)
	{
		return (short)((255 & s) << 8 | (65280 & s) >>> 8);
	}

	public static void sneakyThrow(Throwable t)
	{
		throwUnchecked(t);
	}

	public static void throwUnchecked(Throwable t)
	{
		try {
			throw t;
		} catch (Throwable throwable) {
			throw ByteUtil.<RuntimeException>rethrow(throwable);
		}
	}

	@SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
	{
	    throw (T) t;
	}
}
