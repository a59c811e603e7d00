/*
 * An empty abstract type with no fields or methods.
 */
package utils;

public abstract class SyntheticMarker {
}
