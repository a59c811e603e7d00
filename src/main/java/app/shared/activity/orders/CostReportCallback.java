/*
 * Handles the result of a cost report request made from an OrderPreviewPanel. On error it records
 * a failed view in the host's impact flags, when there are flags, and shows the message in a long
 * toast. On success it builds a URL from uriBase plus a URL-encoded q parameter and passes it,
 * with the response text run through an OrderUtils helper, to the panel's download manager. Both
 * outcomes are posted to the panel's root view, so the UI work runs on the main thread.
 */
package app.shared.activity.orders;

import android.widget.Toast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import impact.state.ImpactFlags;

import text.CoreUtils;

import utils.MessageUtils;
import utils.UrlParams;

public class CostReportCallback implements ICostReportCallback {

    private final OrderPreviewPanel panel;

    public CostReportCallback(OrderPreviewPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onError(String error) {
        ImpactFlags impactFlags = OrderPreviewPanel.getHost(panel).getImpactFlags();
        if (impactFlags != null) {
            impactFlags.addViewFailed();
        }
        OrderPreviewPanel.getRootView(panel).post(() -> showToast(error));
    }

    @Override
    public void onSuccess(JSONObject response, String uri, String uriBase) {
        StringBuilder sb = new StringBuilder(uriBase);
        try {
            // If encoding throws, nothing is appended and the exception is only logged, so the
            // report still opens with uriBase alone.
            UrlParams.appendParam(sb, "q", URLEncoder.encode(uri, StandardCharsets.UTF_8.name()));
        } catch (Exception e) {
            MessageUtils.logException(e);
        }

        OrderPreviewPanel.getRootView(panel).post(() -> openReport(sb, response));
    }

    public final void showToast(String error) {
        Toast.makeText(OrderPreviewPanel.getRootView(panel).getContext(), error, Toast.LENGTH_LONG).show();
    }

    public final void openReport(StringBuilder sb, JSONObject response) {
        panel.euCostsDownloadManager.downloadPdf(sb.toString(), OrderUtils.obfuscateJsonForLog(CoreUtils.toText(response)));
    }
}
