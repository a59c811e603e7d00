/*
 * Implemented by activities that receive the stored close-all response on their UI thread.
 */
package app.closeall;

import app.model.CostReportMessage;

public interface InitialResponseListener {
    void processInitialResponse(CostReportMessage response);
}
