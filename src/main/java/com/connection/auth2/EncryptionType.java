/*
 * Names two encryption paths: a native API and a fallback.
 */
package com.connection.auth2;

public enum EncryptionType {
    NATIVE_API,
    FALLBACK
}
