package com.connection.auth2;

import lombok.SneakyThrows;
import text.ByteCodec;

public abstract class SessionCoding {


    public static class CodingException extends Exception {

        public CodingException(String message) {
            super(message);
        }

        public CodingException(Throwable t) {
            super(t.getMessage());
        }


    }

    public static byte[] padTo(byte[] in, int targetSize) {
        if (in.length >= targetSize) {
            return in;
        }

        byte[] padded = new byte[targetSize];
        System.arraycopy(in, 0, padded, targetSize - in.length, in.length);
        return padded;
    }


    public static byte[] buildSeed(byte[] salt) {
        byte[] result = new byte[0x20];

        String segment1 =
                "gateway.example"
                        + '\u0000'
                        + "mobileTWS"
                        + new String(salt);

        byte[] seg1Hash = hashString(segment1);
        System.arraycopy(seg1Hash, 0, result, 0, 0x10);


        byte[] seg2Hash = hashString(System.currentTimeMillis() + new String(salt));


        System.arraycopy(seg2Hash, 0, result, 0x10, 0x10);

        return result;
    }




    public static byte[] encodeBlock(byte[] data, byte[] seed) {
        byte[] key = padTo(seed, 8);

        byte[] result = new byte[data.length];
        System.arraycopy(data, 0, result, 0, data.length);

        byte[] derivedKey = buildSeed(key);

        for (int i = 63; i >= 0; --i) {
            int b = 0xff & (result[i] ^ derivedKey[i & 0xf]);
            result[i] = (byte) b;

            if (i > 0) {
                result[i] = (byte) (b + result[i - 1]);
            }

        }

        byte[] packed = new byte[20];
        for (int i = 19; i >= 10; --i) {
            packed[i] = result[i * 3 + 2];
        }

        for (int i = 9; i >= 0; --i) {
            packed[i] = result[i * 3 + 1];
        }
        return CryptoUtil.stripLeadingZero(packed);
    }

    public static byte[] decodeBlock(byte[] packed, byte[] seed) {
        byte[] input = padTo(packed, 20);
        byte[] key = padTo(seed, 8);

        byte[] decoded = new byte[64];
        ByteCodec.fillRandom(decoded);

        byte[] derivedKey = buildSeed(key);

        for (int i = 0; i < 10; ++i) { // place the input bytes between random filler
            decoded[i * 3 + 1] = input[i];
        }

        for (int i = 10; i < 20; ++i) {
            decoded[i * 3 + 2] = input[i];
        }

        for (int i = 0; i < 63; i++) {
            if (i > 0) {
                decoded[i] -= decoded[i - 1];
            }
            decoded[i] = (byte) (0xff & (decoded[i] ^ derivedKey[i & 0xf]));
        }
        return decoded;
    }

    @SneakyThrows
    public static byte[] hashString(String str) {
        try {
            byte[] bytes = str.getBytes();
            CipherProvider provider = CipherProvider.getInstance();
            return provider.encrypt(bytes);

        } catch (Exception e) {
            e.printStackTrace();
            throw new CodingException(e);
        }

    }
}
