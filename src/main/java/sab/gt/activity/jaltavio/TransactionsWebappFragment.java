/*
 * Transactions web-view fragment that installs TransactionsWebAppProcessor and intercepts the
 * direct-debit authentication activity result. It forwards a callback message built from that
 * result's request_id extra to the web app instead of passing the result to the base class.
 */
package sab.gt.activity.jaltavio;

import android.app.Activity;
import android.content.Intent;

import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor;
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;
import app.shared.util.DirectDebitUtils;
import app.shared.util.RequestCodes;

public class TransactionsWebappFragment extends Gen2WebViewFragment {

    @Override
    public String loggerName() {
        return TransactionsWebappFragment.class.getSimpleName();
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {

        // Forward IB Key DD result to the web app
        if (requestCode == RequestCodes.LORVAVIA_DD_AUTH && resultCode != Activity.RESULT_CANCELED) {
            // Any result other than cancelled counts; when the data intent is missing, the message
            // is composed from a null request id.
            sendToWebApp(DirectDebitUtils.composeCallbackMessage(data != null ? data.getStringExtra("request_id") : null, logger()));
            return;
        }

        // Other request codes, and cancelled direct-debit results, go to the base handling.
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public WebAppProcessor createWebDrivenWebAppProcessor() {
        return new TransactionsWebAppProcessor(this);
    }

    private final String AM_CAPABILITIES = "AM_capabilities";
}
