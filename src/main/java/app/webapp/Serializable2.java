/*
 * Declares a type that can write itself out as one string.
 */
package app.webapp;

public interface Serializable2 {
    String serialize();
}
