/*
 * Web-app processor for the transactions web view: after the base scripts are injected, and only
 * when direct debit is enabled, it injects one more script that adds a capability entry to the
 * page's option object.
 */
package sab.gt.activity.jaltavio;

import android.webkit.WebView;

import app.jaltavio.ObjectLists;

import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;
import app.shared.util.DirectDebitUtils;
import app.shared.web.JSInjector;

import utils.BackPressAction;

public class TransactionsWebAppProcessor extends Gen2WebViewFragment.Gen2WebappProcessor {
    final private TransactionsWebappFragment fragment;

    public TransactionsWebAppProcessor(TransactionsWebappFragment abs) {
        // Qualified superclass constructor call: Gen2WebappProcessor is an inner class, so it
        // needs the enclosing fragment instance.
        abs.super();
        fragment = abs;
    }

    @Override
    public void injectScripts(WebView webView) {

        super.injectScripts(webView);

        // Without direct debit, the page keeps only the scripts injected by the base class.
        if (!DirectDebitUtils.isDdEnabled())
            return;

        // Merges {"AM_capabilities":["lorvavia_dd_auth"]} into $app.option, keeping the existing
        // option keys.
        JSInjector.injectAll(webView,
                ObjectLists.asList("$app.option = { ...$app.option, ...{json_data} }"
                        .replace("{json_data}", String.format("{\"%s\":[\"%s\"]}", "AM_capabilities", "lorvavia_dd_auth"))),
                BackPressAction.create(), getLogger());
    }
}
