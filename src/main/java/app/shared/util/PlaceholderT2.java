/*
 * Declares an empty abstract class holding no fields or methods.
 */
package app.shared.util;

public abstract class PlaceholderT2 {
}
