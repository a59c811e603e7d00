/*
 * Describes a request callback: title, message, dismissal and request matching.
 */
package app.requests;

public interface RequestCallback {
    String getTitle();

    String getMessage();

    void dismiss();

    boolean matches(Object request);
}
