/*
 * Writes a tar archive to an output stream. Each writeEntry call emits a 512-byte header from
 * buildHeader and then the content in zero-padded 512-byte blocks. finish ends the archive with
 * two zero blocks and closes the stream, so it must come last. Numeric header fields are octal
 * text built by toRadixString with a shift of 3 and placed right-aligned by copyAt.
 */
package utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TarWriter
{
    public OutputStream out;
    public static final char[] DIGITS;
    
    public TarWriter(final OutputStream out) {
        this.out = out;
    }
    
    // Writes the octal sum of the header bytes into the checksum field.
    public static void writeChecksum(final byte[] array, final byte[] array2) {
        int n = 0;
        // Sums the bytes as signed Java bytes. The checksum field already holds eight spaces at
        // this point, as the tar checksum rule requires. For example, a sum of 1234 is octal
        // "2322", which lands at field bytes 2 to 5, and byte 7 is then set to zero.
        for (int i = 0; i < array.length; ++i) {
            n += array[i];
        }
        final String hexString = Integer.toOctalString(n);
        copyAt(array2, hexString.getBytes(), 6 - hexString.length());
        array2[array2.length - 1] = 0;
    }
    
    public static void copyAt(final byte[] array, final byte[] array2, final int n) {
        // Copies only as many bytes as fit and drops the rest, so a name longer than 100 bytes is
        // cut short; a negative offset throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < array2.length; ++i) {
            if (n + i >= array.length) {
                break;
            }
            array[n + i] = array2[i];
        }
    }
    
    // Builds a 512-byte tar header: name, mode, uid, gid, size, mtime, type flag and checksum.
    public static byte[] buildHeader(final String s, final long n, final long n2) {
        final byte[] array = new byte[512];
        final byte[] array2 = new byte[100];
        final byte[] array3 = { 32, 32, 32, 32, 32, 48, 32, 0 };
        final byte[] array4 = { 32, 32, 32, 32, 32, 48, 32, 0 };
        final byte[] array5 = new byte[12];
        final byte[] array6 = new byte[12];
        final byte[] array7 = new byte[8];
        copyAt(array2, s.getBytes(), 0);
        copyAt(array, array2, 0);
        copyAt(array, new byte[] { 32, 32, 32, 55, 55, 55, 32, 0 }, 100);
        copyAt(array, array3, 108);
        copyAt(array, array4, 116);
        final String radix = toRadixString(n, 3);
        fill(array5, (byte)32);
        // Right-aligns the size so its last digit falls at index 10 and index 11 keeps its space.
        // A size of 1000 is "1750" at indexes 7 to 10; a size that needs more than 11 octal digits
        // gives a negative offset and an exception.
        copyAt(array5, radix.getBytes(), 11 - radix.length());
        copyAt(array, array5, 124);
        final String radix2 = toRadixString(n2, 3);
        fill(array6, (byte)32);
        copyAt(array6, radix2.getBytes(), 11 - radix2.length());
        copyAt(array, array6, 136);
        array[156] = 48;
        fill(array7, (byte)32);
        // The checksum field is filled with spaces before summing, then written again after
        // writeChecksum has filled it in.
        copyAt(array, array7, 148);
        writeChecksum(array, array7);
        copyAt(array, array7, 148);
        return array;
    }
    
    public static void fill(final byte[] array, final byte b) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = b;
        }
    }
    
    // Formats an unsigned value in base 2^shift.
    public static String toRadixString(final long n, final int n2) {
        final char[] array = new char[64];
        int n3 = 64;
        // Masks the low n2 bits, which is 7 for a shift of 3. Digits fill a 64-char buffer from
        // its end; the do-while gives "0" for zero, and >>> treats a negative value as unsigned.
        // Example: 1000 yields the digits 0, 5, 7, 1, read as "1750".
        final long n4 = (1 << n2) - 1;
        long n5 = n;
        do {
            array[--n3] = TarWriter.DIGITS[(int)(n5 & n4)];
        } while ((n5 >>>= n2) != 0L);
        return new String(array, n3, 64 - n3);
    }
    
    /**
     * n is the size written into the header and n2 the modification time, while the body is
     * whatever the stream yields, so callers must pass the stream's exact length. The stream is
     * closed even when writing fails.
     */
    public final void writeEntry(final InputStream inputStream, final long n, final String s, final long n2) throws IOException {
        try {
            this.out.write(buildHeader(s, n, n2));
            this.out.flush();
            this.copyContent(inputStream);
        } finally {
            inputStream.close();
        }
    }
    
    public void writeStream(final InputStream inputStream, final long n, final String s) throws IOException {
        this.writeEntry(inputStream, n, s, 0L);
    }
    
    public void writeBytes(final byte[] array, final String s) throws IOException {
        this.writeEntry(new ByteArrayInputStream(array), array.length, s, 0L);
    }
    
    /**
     * Every 512-byte block is filled from the stream before it is written, and the last block is
     * zero-padded, which keeps entries block-aligned.
     */
    public final void copyContent(final InputStream inputStream) throws IOException {
        final byte[] array = new byte[512];
        int n;
        while ((n = inputStream.read(array)) != -1) {
            int total = n;
            while (total < array.length && (n = inputStream.read(array, total, array.length - total)) != -1) {
                total += n;
            }
            this.out.write(array);
            this.out.flush();
            // Zeroing after each write keeps bytes from an earlier full block out of the padding
            // of a shorter final block; 700 bytes give one full block and one with 188 data bytes
            // and 324 zeros.
            fill(array, (byte)0);
            if (n == -1) {
                break;
            }
        }
    }
    
    public void finish() throws IOException {
        final byte[] array = new byte[512];
        // Two zero blocks mark the end of the archive; the stream is then closed, so no entry can
        // follow.
        this.out.write(array);
        this.out.write(array);
        this.out.flush();
        this.out.close();
    }
    
    static {
        DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
    }
}
