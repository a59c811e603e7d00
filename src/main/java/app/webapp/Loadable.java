/*
 * Declares a type that reloads its state from a string.
 */
package app.webapp;

public interface Loadable {
    void load(String str);
}
