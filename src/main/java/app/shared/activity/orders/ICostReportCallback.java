/*
 * Receives the result of a cost report request: either the report JSON with its account filters,
 * or an error message.
 */
package app.shared.activity.orders;

import org.json.JSONObject;

public interface ICostReportCallback {

    enum CostReportType {GET, SAVE}

    void onSuccess(JSONObject _costReport, String accountFilter, String iopExchangeAccounts);

    void onError(String errorMsg);

}
