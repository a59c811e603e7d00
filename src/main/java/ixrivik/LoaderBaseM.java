/*
 * Declares an empty abstract type with no fields or methods.
 */
package ixrivik;

public abstract class LoaderBaseM {
}
