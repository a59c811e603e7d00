/*
 * Signals that an operation finished, with no result or error.
 */
package rentenex;

public interface SimpleCallback {
    void onComplete();
}
