/*
 * Turns sets of integer ids into a BigInteger bit set, id n as bit n, and back, and carries that
 * bit set as NO_WRAP Base64 or UrlEncoder text. The masks -1 and -2 act as sentinels: isValid
 * refuses them and encode gives them an empty string.
 */
package app.flags;

import android.util.Base64;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import text.CoreUtils;
import utils.UrlEncoder;

public class BitMask {
    public static final BigInteger MINUS_ONE = BigInteger.valueOf(-1L);

    public static final BitMask EMPTY = new BitMask(BigInteger.ZERO);
    public static final BitMask MINUS_TWO = new BitMask(BigInteger.valueOf(-2L));
    public static final BitMask MINUS_ONE_SET = new BitMask(MINUS_ONE);
    /** The mask of an unsubscribe: MINUS_TWO, the one a request turns into its "U" (unsubscribe) key. */
    public static final BitMask UNSUBSCRIBE = MINUS_TWO;

    public final BigInteger bits;

    public BitMask(BigInteger bits) {
        this.bits = bits;
    }

    /** The mask with the bits of the given field ids set (= fromIds). */
    public static BitMask createFromBits(Collection ids) {
        return fromIds(ids);
    }

    /**
     * Packs ids big-endian: the last byte holds ids 0..7, the one before it 8..15, and byte 0
     * never gets bit 7, which keeps the value non-negative. Example: {0, 9} gives max 9,
     * numFullBytes 2, bytes {0, 2, 1} and value 513. Negative ids are skipped, and when none is
     * left EMPTY is returned.
     */
    public static BitMask fromIds(Collection ids) {
        int max = -1;
        Iterator iterator = ids.iterator();
        while (iterator.hasNext()) {
            Integer id = (Integer) iterator.next();
            if (id > max) {
                max = id;
            }
        }
        if (max < 0) {
            return EMPTY;
        }
        int tailLength = max % 8;
        int numFullBytes = max / 8;
        if (tailLength > 0) {
            numFullBytes++;
        }
        byte[] bytes = new byte[numFullBytes + 1];
        iterator = ids.iterator();
        while (iterator.hasNext()) {
            Integer id = (Integer) iterator.next();
            if (id < 0) {
                continue;
            }
            int numByte = id / 8;
            int numBit = id % 8;
            int index = numFullBytes - numByte;
            bytes[index] = (byte) ((1 << numBit) | bytes[index]);
        }
        return new BitMask(new BigInteger(bytes));
    }

    public static BitMask fromRecord(IntFlags record) {
        return fromIds(record.getValues());
    }

    public static BitMask fromBase64(String base64Encoded) {
        if (CoreUtils.isEmpty(base64Encoded)) {
            return null;
        }
        // Flag 2 is NO_WRAP, as in encode; a first byte of 0x80 or more decodes to a negative
        // mask.
        byte[] bytes = Base64.decode(base64Encoded, 2);
        return new BitMask(new BigInteger(bytes));
    }

    /**
     * Ids come out ascending, e.g. 513 gives [0, 9]; a negative mask also reports its sign bits,
     * so -1 gives 0 to 7.
     */
    public static List toIds(BitMask mask) {
        List result = new ArrayList();
        byte[] bytes = mask.toBytes();
        for (int i = bytes.length - 1; i > -1; i--) {
            for (int j = 0; j < 8; j++) {
                if (((bytes[i] >> j) & 1) == 1) {
                    result.add(Integer.valueOf(((bytes.length - i - 1) * 8) + j));
                }
            }
        }
        return result;
    }

    /**
     * Checks values, not just identity, so any BitMask holding -1 or -2 is refused.
     */
    public static boolean isValid(BitMask mask) {
        return (mask != null) && (mask != MINUS_ONE_SET) && (!MINUS_ONE.equals(mask.bits)) && (!MINUS_TWO.bits.equals(mask.bits));
    }

    public static String toBase64(BitMask mask) {
        return encode(mask, true);
    }

    public static String encode(BitMask mask, boolean toBase64) {
        if (!isValid(mask)) {
            return "";
        }
        byte[] bytes = mask.toBytes();
        if (toBase64) {
            bytes = Base64.encode(bytes, 2);
        } else {
            bytes = UrlEncoder.encode(bytes);
        }
        return new String(bytes);
    }

    public boolean getBit(int i) {
        // Past bitLength the answer is false even for negatives: for -2, getBit(1) is true but
        // getBit(5) is false.
        if ((i < 0) || (bits.bitLength() < i)) {
            return false;
        }
        return bits.testBit(i);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BitMask)) {
            return false;
        }
        BitMask other = (BitMask) obj;
        return CoreUtils.objectsEqual(bits, other.bits);
    }

    public byte[] toBytes() {
        return bits.toByteArray();
    }
}
