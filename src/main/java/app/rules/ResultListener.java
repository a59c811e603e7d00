package app.rules;

/**
 * Callback for a scanner detail request, giving either error strings or the parsed request.
 */
public interface ResultListener {

    /** Receives the response strings. */
    void onStrings(String response[]);

    /**
     * Receives the parsed request details.
     * @param result
     */
    void onDetails(ScannerRequest result);
}
