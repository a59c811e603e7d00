/*
 * Declares an interface with one method, dismiss, which takes no arguments and returns nothing.
 */
package app.shared.ui;

public interface Dismissible {
    void dismiss();
}
