package text;

import java.math.BigInteger;

/**
 * Big integer of the authentication protocol (keys, tokens, SRP values), with the byte and radix
 * conversions the protocol code uses.
 */
public class BigNumber extends BigInteger {

    /** The token value used when an override replaces the session token (zero). */
    public static final BigNumber DEFAULT = new BigNumber("0", 16);

    public BigNumber(String value, int radix) {
        super(value, radix);
    }

    /** @param signum 1 positive, -1 negative, 0 zero; the magnitude is big-endian */
    public BigNumber(int signum, byte[] magnitude) {
        super(signum, magnitude);
    }

    public BigNumber(String decimal) {
        super(decimal);
    }

    /** A random non-negative number of the given bit length. */
    public BigNumber(int numBits, java.util.Random random) {
        super(numBits, random);
    }

    public BigNumber(byte[] twosComplement) {
        super(twosComplement);
    }

    public static BigNumber valueOf(long value) {
        return new BigNumber(BigInteger.valueOf(value).toByteArray());
    }

    public static BigNumber of(BigInteger value) {
        return value == null || value instanceof BigNumber ? (BigNumber) value : new BigNumber(value.toByteArray());
    }

    // The arithmetic keeps the type, so results go straight into BigNumber fields.

    @Override
    public BigNumber add(BigInteger v) {
        return of(super.add(v));
    }

    @Override
    public BigNumber subtract(BigInteger v) {
        return of(super.subtract(v));
    }

    @Override
    public BigNumber multiply(BigInteger v) {
        return of(super.multiply(v));
    }

    @Override
    public BigNumber divide(BigInteger v) {
        return of(super.divide(v));
    }

    @Override
    public BigNumber mod(BigInteger m) {
        return of(super.mod(m));
    }

    @Override
    public BigNumber modPow(BigInteger exponent, BigInteger m) {
        return of(super.modPow(exponent, m));
    }

    @Override
    public BigNumber modInverse(BigInteger m) {
        return of(super.modInverse(m));
    }

    @Override
    public BigNumber pow(int exponent) {
        return of(super.pow(exponent));
    }

    @Override
    public BigNumber xor(BigInteger v) {
        return of(super.xor(v));
    }

    @Override
    public BigNumber negate() {
        return of(super.negate());
    }

    @Override
    public BigNumber abs() {
        return of(super.abs());
    }

    public byte[] toBytes() {
        return toByteArray();
    }

    public String toRadixString(int radix) {
        return toString(radix);
    }
}
