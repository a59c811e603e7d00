/*
 * Keeps one process-wide error listener in a static field and, on each reported error, calls it on
 * a newly started thread, so the reporter does not wait for it.
 */
package fix.message;

public abstract class ErrorHandler {
	public static ErrorListener handler;

	public static ErrorListener getHandler() {
		return handler;
	}

	public static void notifyError() {
		// notify the listener on a separate thread
		final ErrorListener listener = ErrorHandler.handler;
		if (listener != null) {
			Thread thread = new Thread("FixErrorHandler.notify") {
				@Override
				public void run() {
					listener.onError();
				}
			};
			thread.start();
		}
	}

	public static void setHandler(ErrorListener errorHandler) {
		handler = errorHandler;
	}

	public static interface ErrorListener {
		void onError();
	}
}
