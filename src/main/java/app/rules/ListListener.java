package app.rules;

import java.util.List;

/**
 * Callback for a scanner list response, giving either error strings or result sets.
 */
public interface ListListener {

    /**
     * Receives the response strings.
     * @param response
     */
    void onStrings(String response[]);

    /**
     * Receives the list of result sets.
     */
    void onList(List resultSets);
}
