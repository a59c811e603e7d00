/*
 * Declares an empty abstract class with no members, usable only as a base type.
 */
package utils;

public abstract class MarkerBaseThree {
}
