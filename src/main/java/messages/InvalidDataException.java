package messages;

/**
 * Thrown when received message data can't be read (a field without '=', a malformed value).
 */
public class InvalidDataException extends Exception {

	public InvalidDataException(String message) {
		super(message);
	}

	public InvalidDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
