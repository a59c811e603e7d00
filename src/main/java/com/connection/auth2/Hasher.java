/*
 * Pluggable hashing with one static factory. The factory starts null, so getInstance throws
 * NullPointerException until setFactory has been called.
 */
package com.connection.auth2;

public abstract class Hasher {
    public static Factory factory = null;

    public static Hasher getInstance() {
        return factory.create();
    }

    public static void setFactory(Factory factory) {
        Hasher.factory = factory;
    }


    public abstract byte[] process(byte[] input);

    public abstract byte[] finish();

    public abstract void updateByte(byte value);

    public abstract void updateBytes(byte[] data);

    public interface Factory {
        Hasher create();
    }
}
