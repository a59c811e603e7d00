/*
 * Declares one no-argument method that returns an untyped Object value.
 */
package utils;

public interface ValueSupplier {
    Object get();
}
