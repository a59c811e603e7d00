package text;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random byte generation, uppercase hex conversion and a keyed byte chain in which each byte
 * depends on the key and the byte before it. CoreUtils.encrypt and decrypt pair the chain methods
 * with the hex helpers.
 */
public abstract class ByteCodec {
    /**
     * Shared SecureRandom instance; fillRandom is its only reader here.
     */
    public static final Random random = new SecureRandom();

    // Fills the array with random bytes, taking up to four bytes from each random int.
    public static void fillRandom(byte[] target) {
        int targetLength = target.length;
        int offset = 0;

        int randomInt;
        for (int packedBytes = targetLength; offset < packedBytes; ) {
            randomInt = random.nextInt();

            // Takes the low byte, then shifts; e.g. a 6-byte array uses two ints, four bytes from
            // the first and two from the second.
            for (int bytesPackedInInt = Math.min(packedBytes - offset, 4); bytesPackedInInt-- > 0; ++offset) {
                target[offset] = (byte) randomInt;
                randomInt >>= 8;
            }
        }
    }

    public static byte[] withRandomPrefix(byte[] value) {
        byte[] prefix = new byte[4];
        fillRandom(prefix);
        byte[] output = new byte[value.length + prefix.length];
        System.arraycopy(prefix, 0, output, 0, prefix.length);
        System.arraycopy(value, 0, output, prefix.length, value.length);
        return output;
    }

    public static String toHex(byte[] value) {
        if (value == null) {
            return null;
        }

        int length = value.length;
        StringBuffer output = new StringBuffer(length);

        for (int i = 0; i < length; ++i) {
            // Pads single-digit values so every byte yields two characters: 0x0A becomes "0A", not
            // "A".
            if ((value[i] & 255) < 16) {
                output.append('0');
            }

            output.append(Integer.toHexString(value[i] & 255));
        }

        return output.toString().toUpperCase();
    }

    public static byte[] fromHex(String value) {
        if (value == null) {
            return null;
        }

        // Fewer than two characters gives null; with an odd length the last character is ignored,
        // and a non-hex pair makes Integer.parseInt throw NumberFormatException.
        if (value.length() < 2) {
            return null;
        }

        int outputLength = value.length() / 2;
        byte[] output = new byte[outputLength];

        for (int i = 0; i < outputLength; ++i) {
            output[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }

        return output;
    }

    // Reverses decodeWithKey and drops the four-byte random prefix.
    public static String encodeWithKey(byte[] value, byte[] key) {
        int valueLength = value.length;
        StringBuffer output = new StringBuffer(valueLength * 2);
        // key must hold at least eight bytes: key[7] seeds the chain and key[i % 8] is used
        // cyclically.
        byte previousEncoded = key[7];

        for (int i = 0; i < valueLength; ++i) {
            byte currentByte = value[i];
            byte encoded = (byte) (key[i % 8] ^ currentByte);
            // Narrowing to byte then widening to char sign-extends, so byte values 0x80 to 0xFF
            // become chars U+FF80 to U+FFFF; the (byte) cast in decodeWithKey narrows them back.
            output.append((char) (byte) (encoded + previousEncoded));
            previousEncoded = currentByte;
        }

        // StringBuffer.delete clamps its end, so input shorter than four bytes yields an empty
        // string.
        output.delete(0, 4);
        return output.toString();
    }

    // Prepends four random bytes, then chains each byte with the previous output and the key.
    public static byte[] decodeWithKey(String value, byte[] key) {
        byte previousDecoded = key[7];
        byte[] raw = new byte[value.length()];

        for (int i = 0; i < value.length(); ++i) {
            // Only the low eight bits of each char are kept.
            raw[i] = (byte) value.charAt(i);
        }

        raw = withRandomPrefix(raw);
        int rawLength = raw.length;
        byte[] output = new byte[rawLength];

        for (int i = 0; i < rawLength; ++i) {
            // Parsed as (raw[i] - previous) ^ key[i % 8]. Example with key[0]=0x05, key[7]=0x10
            // and raw 0x30: (0x30 - 0x10) ^ 0x05 = 0x25, and encodeWithKey gives (0x05 ^ 0x25) +
            // 0x10 = 0x30 back.
            previousDecoded = (byte) (raw[i] - previousDecoded ^ key[i % 8]);
            output[i] = previousDecoded;
        }

        return output;
    }
}
