/*
 * CdSectionSubscription.bindProvider looks a wrapper up here; a null wrapper detaches the
 * section's host view.
 */
package webapp.section;

import app.performance.PerformanceDetailsWebViewWrapper;

public interface WebViewProvider {
    PerformanceDetailsWebViewWrapper webViewWrapper(String webViewId);
}
