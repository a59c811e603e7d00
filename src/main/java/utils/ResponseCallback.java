package utils;

/**
 * Result of a request that yields a value: done with the value, or fail with the reason.
 */
public interface ResponseCallback<T> {

	void done(T result);

	void fail(String reason);
}
