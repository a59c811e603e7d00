package app.rules;

/**
 * Callback for a scanner content response, giving either the raw text or the parsed results.
 */
public interface TextListener {

    /**
     * Receives a response text.
     * @param response
     */
    void onText(String response);

    /**
     * Receives the parsed scan results.
     * @param results
     */
    void onRecords(ScanResultParser results);
}
