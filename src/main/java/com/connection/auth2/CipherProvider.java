/*
 * Pluggable encryption. setFactory installs one static factory and getInstance asks it for a
 * provider, so setFactory must run first or getInstance throws NullPointerException.
 */
package com.connection.auth2;

public abstract class CipherProvider {
    public static Factory factory;

    public static CipherProvider getInstance() {
        return factory.create();
    }

    public static void setFactory(Factory factory) {
        CipherProvider.factory = factory;
    }


    public abstract byte[] encrypt(byte[] hashedTokenData);

    public interface Factory {
        CipherProvider create();
    }
}
