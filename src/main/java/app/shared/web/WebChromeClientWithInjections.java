/*
 * Injects JavaScript into a WebView page through JSInjector once loading passes 70 percent. The
 * atomic injectionDone flag allows a single injection until resetInjectionState is called, and
 * detach drops the host so that later progress events inject nothing.
 */
package app.shared.web;

import android.webkit.WebView;

import text.Logger;

import utils.BackPressAction;

import webdriver.ConsoleLogChromeClient;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebChromeClientWithInjections extends ConsoleLogChromeClient {

    public WebPageHost host;
    public final AtomicBoolean injectionDone     = new AtomicBoolean( false );

    @Override
    public String getClientName() {
        return "WebChromeClientWithInjections";
    }

    public WebChromeClientWithInjections(WebPageHost host, Logger logger) {
        super(logger);
        this.host = host;
    }

    public void detach() {
        host = null;
    }
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // inject once the page is mostly loaded
        if (newProgress >= 70) {
            // The field is read once into a local so detach cannot null it between the check and
            // the use.
            WebPageHost host = this.host;
            // Pages whose host reports an instance id are skipped entirely.
            if ( (host != null) && (host.getInstanceId() == null) ) {
                injectIfNeeded( view );
            }
        }
    }

    public void onInjectionsFinished() {
        if (logger.logAll()) logger.log( ".injectionsFinished" );
    }

    public List  getInjections() {
        return JSInjector.getBaseInjections();
    }

    public void injectIfNeeded(WebView view) {
        // getAndSet tests and marks in one step, so progress events at 70 and 90 percent still
        // inject only once.
        if (!injectionDone.getAndSet( true )) {
            JSInjector.injectAll( view, getInjections(), BackPressAction.fromRunnable( this::onInjectionsFinished ), logger );
        }
    }

    public void resetInjectionState() {
        injectionDone.set( false );
        if (logger.logAll()) logger.log( ".resetInjectionState" );
    }
}
