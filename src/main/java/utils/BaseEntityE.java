/*
 * Declares an empty abstract base class with no members or behavior.
 */
package utils;

public abstract class BaseEntityE {
}
