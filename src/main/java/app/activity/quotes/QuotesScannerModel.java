/*
 * Loads a scanner page's results into its QuotesSubscription. Construction on a scanner page
 * requests the scanner rule sets; once they are loaded, the page alias is parsed as scanner JSON
 * and sent as an info request. The list or error callback of that request goes through
 * deliverQuotes. deliverQuotes runs on the UI thread, syncs rows only while the page named by
 * pageId is still current, and shows any errors in a dialog.
 */
package app.activity.quotes;

import android.app.Activity;
import android.os.Bundle;

import control.Control;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import app.quotes.QuotePage;

import app.rules.ListListener;
import app.rules.RuleSetStore;
import app.rules.ScannerContent;

import app.shared.util.BaseUIUtil;

import app.scanner2.ScannerHelper;

import text.CoreUtils;

import utils.MessageUtils;

public class QuotesScannerModel {

    public final QuotesSubscription subscription;

    public final String pageId;
    /**
     * Last alias that was sent: an unchanged alias makes onDone return early, and clearScannerJson
     * or stop reset it so the next onDone sends again.
     */
    public String scannerJson;
    /**
     * Id of the latest request; it is passed to forwardToDispatcher before a new request replaces
     * it, and again by stop.
     */
    public String scannerRequestId;

    public final RuleSetStore.LoadCallback scannerListener = new RuleSetStore.LoadCallback() {

        @Override
        public void onRaw(final String raw) {
            MessageUtils.logError("QuotesScannerModel.error:" + raw);
            BaseUIUtil.runOnUiOrPlatform(new Runnable() {
                @Override
                public void run() {
                    // An error delivers an empty list with the raw text as the only error.
                    deliverQuotes(Collections.emptyList(), new String[]{raw});
                }
            });
        }

        @Override
        public void onDone() {
            QuotePage currentPage = subscription.pageTracker().getCurrentPage();
            // Results for a page that is no longer current are logged and ignored, so a late load
            // cannot touch another page.
            if (!CoreUtils.stringsEqual(currentPage.getId(), pageId)) {
                MessageUtils.logError("QuotesScannerModel.onScannerInstruments: current page has been already changed");
                return;
            }

            String alias = currentPage.getAlias();
            if (CoreUtils.stringsEqual(alias, scannerJson)) return;
            // Stored before parsing, so an alias that fails to parse is logged once and not
            // retried until scannerJson is cleared.
            scannerJson = alias;

            ScannerContent scannerContent = null;
            try {
                scannerContent = ScannerContent.fromJson(currentPage.getName(), new JSONObject(scannerJson));
            } catch (Exception e) {
                MessageUtils.logErrorWithCause("QuotesScannerModel.onScannerInstruments", e);
            }

            if (scannerContent != null) {
                subscription.notifyIfSubscribeNeeded();
                Control.getInstance().forwardToDispatcher(scannerRequestId);
                scannerRequestId = Control.getInstance().sendInfoRequest(scannerContent, quotesListener);
            }
        }

    };

    public final ListListener quotesListener = new ListListener() {

        @Override
        public void onStrings(String[] errors) {
            deliverQuotes(Collections.emptyList(), errors);
        }

        @Override
        public void onList(List list) {
            deliverQuotes(list, null);
        }
    };

    public QuotesScannerModel(QuotesSubscription subscription) {
        QuotePage currentPage = subscription.pageTracker().getCurrentPage();
        // On any other page type, subscription and pageId are null and no load is requested.
        if (currentPage.isScanner()) {
            this.subscription = subscription;
            pageId = subscription.pageTracker().getCurrentPage().getId();
            subscribe();
        }
        else {
            this.subscription = null;
            pageId = null;
            MessageUtils.logError("QuotesScannerModel: incorrect page type=" + currentPage.getPageType());
        }
    }

    public void clearScannerJson() {
        scannerJson = null;
    }

    public void stop() {
        Control.getInstance().forwardToDispatcher(scannerRequestId);
        clearScannerJson();
    }

    public void deliverQuotes(final List quotes, final String[] errors) {
        BaseUIUtil.runOnUiOrPlatform(new Runnable() {
            @Override
            public void run() {
                String id = subscription.pageTracker().getCurrentPage().getId();
                // Rows are synced before errors are shown, so an error delivery also passes its
                // empty list to syncScannerRows.
                if (CoreUtils.stringsEqual(id, pageId)) {
                    subscription.syncScannerRows(quotes);
                } else {
                    MessageUtils.logWarning(String.format("QuotesScannerModel.onScannerQuotesInUI: skipped update since Scanner was requested for ID=%s, current ID=%s", pageId, id));
                }
                if (!CoreUtils.isEmptyObject(errors)) {
                    // Each error is followed by a newline, so {"a","b"} becomes "a\nb\n"; the
                    // dialog is shown only while an activity is available.
                    StringBuilder sb = new StringBuilder();
                    for (String err : errors) {
                        sb.append(err).append("\n");
                    }

                    Activity activity = subscription.activity();
                    if (activity != null) {
                        Bundle data = new Bundle();
                        data.putString("sab.gt.activity.scanner.rt_errors", sb.toString());
                        activity.showDialog(182, data);
                    }
                }
            }
        });
    }

    public String getPageId() {
        return pageId;
    }

    public void subscribe() {
        ScannerHelper.getInstance().requestLoad(scannerListener);
    }

}
