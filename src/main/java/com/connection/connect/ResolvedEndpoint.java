/*
 * Value object pairing a host name and port with a raw resolved address. Equality and hashing
 * cover all three, and it prints in dotted form.
 */
package com.connection.connect;

import java.util.Arrays;

import text.CoreUtils;

public class ResolvedEndpoint {
    public final byte[] address;
    public final String host;
    public final int port;
    public ResolvedEndpoint(String host, byte[] address, int port) {
        this.address = address;
        this.host = host;
        this.port = port;
    }

    /**
     * Uses the same polynomial as Arrays.hashCode(byte[]): null gives 0, an empty array gives 1,
     * and {1,2} gives 31*(31*1+1)+2 = 994.
     */
    public static int hashBytes(byte[] bytes) {
        if (bytes == null)
            return 0;
        int hashCode = 1;

        for (int i = 0; i < bytes.length; i++)
            hashCode = (31 * hashCode) + bytes[i];
        return hashCode;
    }


    public byte[] getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ResolvedEndpoint that = (ResolvedEndpoint) o;

        // Arrays.equals compares contents, and two null addresses count as equal.
        if (!Arrays.equals(address, that.address)) return false;
        if (port != that.port) return false;
        if (!CoreUtils.stringsEqual(host, that.host)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = 31 + hashBytes(address);
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + port;
        return result;
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append(host);
        // The port is left out whenever CoreUtils.isZeroOrMaxInt holds for it.
        if( !CoreUtils.isZeroOrMaxInt( port ) ) {
            buf.append(':');
            buf.append(port );
        }
        if (address != null) {
            buf.append('(');
            for (int i = 0; i < address.length; i++) {
                buf.append(0xFF & address[i]);
                if (i < address.length - 1)
                    buf.append('.');
            }
            buf.append(')');
        }
        return buf.toString();
    }

}
