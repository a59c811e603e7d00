/*
 * Converts strings to and from hex with ByteCodec, keyed by the bytes of Control.getKeySeed.
 * encryptWithDeviceKey feeds the decodeWithKey output to toHex, and decryptWithDeviceKey goes the
 * other way through fromHex and encodeWithKey.
 */
package utils;

import control.Control;
import text.ByteCodec;

public abstract class DeviceCrypto {

    public static String decryptWithDeviceKey(String param) {
        byte[] key = Control.getKeySeed().getBytes();
        return ByteCodec.encodeWithKey(ByteCodec.fromHex(param), key);
    }

    public static String encryptWithDeviceKey(String param) {
        byte[] key = Control.getKeySeed().getBytes();
        return ByteCodec.toHex(ByteCodec.decodeWithKey(param, key));
    }

    public static String decryptToString(String param)
    {
        byte[] v = ByteCodec.decodeWithKey(param, Control.getKeySeed().getBytes());
        return new String(AppLimits.unwrap(v));
    }

}
