/*
 * Behaves like its parent but injects the full JSInjector.getInjections() set instead of the base
 * set.
 */
package app.shared.web;

import text.Logger;

import java.util.List;

public class WebChromeClientWithExtraInjections extends WebChromeClientWithInjections {

    public WebChromeClientWithExtraInjections(WebPageHost host, Logger logger) {
        super(host, logger);
    }

    @Override
    public String getClientName() {
        return "WebChromeClientWithExtraInjections";
    }

    @Override
    public List getInjections() {
        return JSInjector.getInjections();
    }

}
