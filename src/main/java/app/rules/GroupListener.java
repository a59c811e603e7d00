package app.rules;

import java.util.List;

/**
 * Callback for a grouped scanner response, giving either error strings or result sets.
 */
public interface GroupListener {

    /** Receives the response strings. */
    void onStrings(String response[]);

    /**
     * Receives a group of result sets.
     */
    void onGroup(String resolutionId, String ruleId, List resultSets);
}
