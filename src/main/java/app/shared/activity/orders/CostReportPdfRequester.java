package app.shared.activity.orders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.compat.AndroidResources;
import app.shared.activity.base.ActivityStateHost;
import httprequester.HttpRequestTask;
import httprequester.HttpRequester;
import res.StringIds2;
import utils.MessageUtils;
import utils.StringCallback;

/**
 * Fetches the cost report as a PDF: OrderUtils.requestCostReport hands over the report JSON and
 * the report link it resolved; the JSON is posted there, the answer is written to
 * createPdfFile(), and the host's loading state ends either way.
 */
public abstract class CostReportPdfRequester implements ICostReportCallback {

    public final ActivityStateHost host;
    public final ActivityStateHost.AbstractState loadingState;

    public CostReportPdfRequester(ActivityStateHost host, ActivityStateHost.AbstractState loadingState) {
        this.host = host;
        this.loadingState = loadingState;
    }

    /** The file the PDF is saved to. */
    public abstract File createPdfFile();

    @Override
    public void onSuccess(JSONObject costReport, String accountFilter, String reportUrl) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/pdf");
        headers.put("Content-Type", "application/json");
        HttpRequester requester = HttpRequester.getInstance();
        requester.submit(new HttpRequestTask(requester, reportUrl, costReport.toString(), headers, null), new StringCallback() {
            @Override
            public void onSuccess(Object result) {
                savePdf((byte[]) result);
            }

            @Override
            public void onFailure(String reason) {
                onError(reason);
            }
        });
    }

    /** Writes the PDF; the saved file's name is shown. */
    public void savePdf(byte[] data) {
        File file = createPdfFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            onError(e.getMessage());
            return;
        }
        host.clearStateAndNotify(loadingState);
        host.showToastOnUi(file.getName());
    }

    @Override
    public void onError(String errorMsg) {
        MessageUtils.logError("CostReportPdfRequester: cost report PDF failed: " + errorMsg);
        host.clearStateAndNotify(loadingState);
        host.showToastOnUi(AndroidResources.getString(StringIds2.costReportFailed));
    }
}
