package app.disclaimer;

import java.util.List;

/**
 * Elements are KeyValue entries; failed ones carry an error and a null value.
 */
public interface PendingResponseHandler {

    /**
     * Called with the entries parsed from the response
     *
     * @param r the list of entries
     */
    void onResponse(List r);
}
