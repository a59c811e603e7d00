/*
 * Type-532 message that sends the public key of a cipher context: the base prefix, a flags field
 * of 0, a checksum, then the modulus and exponent as base64 fields. getBody and toString both
 * return this wire form, and it is never encrypted.
 */
package protocol;

import com.connection.auth2.CryptoUtil;
import com.connection.connect.ConnectionMarker;
import com.connection.connect.OutboundMessage;
import com.connection.jauthentication.crypt.CipherContext;

import java.math.BigInteger;

import text.CoreUtils;

public class KeyExchangeMessage extends BaseMessage implements ConnectionMarker, OutboundMessage {
    public final BigInteger modulus;
    public final BigInteger exponent;
    public final int checksum;

    public KeyExchangeMessage(CipherContext ctx) {
        super(532, 38);
        this.modulus = ctx.getModulus();
        this.exponent = ctx.getExponent();
        // getSeqNum is 38 here, so with debug off the checksum is diff(49, 38) = 49.
        this.checksum = diff(getDebugCode(), getSeqNum());
    }

    @Override
    public long getSendTime() {
        return Long.MAX_VALUE;
    }

    public final int getFlags() {
        return 0;
    }

    @Override
    public String toWire() {
        StringBuilder buf = new StringBuilder(super.toWire());
        buf.append(getFlags()).append(';').append(checksum).append(';');

        // toByteArray adds a zero sign byte when the top bit is set, which is stripped before
        // fitting the modulus to 128 bytes; the exponent is fitted to 32 bytes.
        byte[] mod = CoreUtils.fitBytes(CryptoUtil.stripLeadingZero(modulus.toByteArray()), 128);
        buf.append(CoreUtils.base64Encode(mod)).append(separator);
        byte[] exp = CoreUtils.fitBytes(exponent.toByteArray(), 32);
        buf.append(CoreUtils.base64Encode(exp)).append(separator);
        return buf.toString();
    }

    @Override
    public String encrypt(String str) {
        return str;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public boolean isBinary() {
        return false;
    }

    @Override
    public void setSecure(boolean secure) {
    }

    @Override
    public boolean isCompressed() {
        return true;
    }

    @Override
    public boolean needsEncryption() {
        return false;
    }

    @Override
    public boolean isSilent() {
        return false;
    }

    @Override
    public String getBody() {
        return toWire();
    }

    @Override
    public String toString() {
        return toWire();
    }
}
