package utils;

/**
 * Reports an exception that was caught and handled, to the application log.
 */
public final class ExceptionReporter {

    private ExceptionReporter() {
    }

    public static void report(Throwable throwable) {
        MessageUtils.logErrorWithCause("Handled exception: " + AsyncLogger.describe(throwable), throwable);
    }
}
