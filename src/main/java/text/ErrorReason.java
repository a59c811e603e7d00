package text;

/**
 * Why a connection or authentication attempt ended: a code and a message. HttpError (and with it
 * ConnectionErrorReason and LoginError) is one.
 */
public interface ErrorReason {
    int getCode();

    String getMessage();
}
