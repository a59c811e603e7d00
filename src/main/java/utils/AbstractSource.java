/*
 * Declares an empty abstract base class that adds no fields or methods.
 */
package utils;

public abstract class AbstractSource {

}
