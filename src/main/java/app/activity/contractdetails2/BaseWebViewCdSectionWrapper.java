/*
 * Contract-details section that shows its content in a web view of the web app type its subclass
 * picks. The section's root is hidden once content inflates. show() then builds the
 * PerformanceDetailsWebViewWrapper inside the root, which needs a live host activity, and reveals
 * the root; load() runs ensureContent before show(). The wrapper lives in webViewSection, which
 * both accessors return. clearListeners releases and clears it, so a later show() builds a fresh
 * one.
 */
package app.activity.contractdetails2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import sab.gt.app.R;

import utils.MessageUtils;

import webdriver.WebAppType;

import app.compat.AndroidResources;

import app.activity.webdriver.IntegerCallback;

import app.performance.PerformanceDetailsWebViewWrapper;

import app.contract2.ContractDescription2;

public abstract class BaseWebViewCdSectionWrapper extends BaseCdSectionWrapper implements IntegerCallback {
    /**
     * Null until ensureWebView finds a host activity, and null again after clearListeners.
     */
    public PerformanceDetailsWebViewWrapper webViewSection;


    public BaseWebViewCdSectionWrapper(String sectionName, ViewGroup rootContainer, ContractDetailsHost parent
            , ContractDescription2 descriptor, int layoutResId, int sectionNameResId) {
        super(sectionName, rootContainer, parent, descriptor, layoutResId, AndroidResources.getString(sectionNameResId), true);
    }

    public BaseWebViewCdSectionWrapper(String sectionName, ViewGroup rootContainer, ContractDetailsHost parent
            , ContractDescription2 descriptor, int layoutResId, String name) {
        super(sectionName, rootContainer, parent, descriptor, layoutResId, name, true);
    }

    /** The web app type of the section's web view. */
    public abstract WebAppType webAppType();

    public WebAppType getWebAppType() {
        return webAppType();
    }

    public PerformanceDetailsWebViewWrapper getWebView() {
        return webViewSection;
    }

    public PerformanceDetailsWebViewWrapper webViewWrapper() {
        return webViewSection;
    }

    /**
     * Builds the web view at most once while webViewSection is set. If the host has no activity it
     * only logs and leaves the field null, so a later call can try again.
     */
    public void ensureWebView() {
        if (webViewSection == null) {
            Activity activity = getHost().activity();
            if (activity != null) {
                // The anonymous subclass turns off both the horizontal and vertical scroll bars of
                // the web view.
                webViewSection = new PerformanceDetailsWebViewWrapper(getRootView(), activity, getWebAppType(), getLayoutId()) {
                    @Override
                    public boolean isWebViewHScrollVisible() {
                        return false;
                    }

                    @Override
                    public boolean isWebViewVScrollVisible() {
                        return false;
                    }
                };
                // This section gets the ready callback through IntegerCallback.onResult, which is
                // empty here.
                webViewSection.setReadyListener(BaseWebViewCdSectionWrapper.this);
                // The right margin is set only when the web view exists and its layout params
                // carry margins; otherwise the inflated layout is left as it is.
                ViewGroup.LayoutParams layoutParams = webViewSection.webView() != null ? webViewSection.webView().getLayoutParams() : null;
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = AndroidResources.getDimensionPixels(R.dimen.component_med_gap);
                }
            } else {
                MessageUtils.logError("BaseWebViewCdSectionWrapper.showSection can't inflate Performance details webapp due activity is null");
            }
        }
    }

    @Override
    public void bindContent(Object optional) {

    }

    @Override
    public void onContentInflated() {
        // The root starts hidden, and only show() makes it visible.
        getRootView().setVisibility(View.GONE);
    }

    /**
     * Layout handed to the web view wrapper when it is built; a subclass can override it to host
     * the web view in another layout.
     */
    public int getLayoutId() {
        return R.layout.web_driven_layout_section;
    }

    public void show() {
        View rootContainer = getRootView();
        ensureWebView();
        // Visibility is changed only when the root is not already visible.
        if (rootContainer.getVisibility() != View.VISIBLE) {
            rootContainer.setVisibility(View.VISIBLE);
        }
    }

    /** Builds the section's content and web view and shows it (the page itself comes from the section's subscription). */
    public void load() {
        ensureContent();
        show();
    }

    public boolean isVisible() {
        return getRootView().getVisibility() == View.VISIBLE;
    }

    @Override
    public void onResult(Integer response) {

    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        // Releases the web view after the base listeners are cleared and drops the reference, so
        // the next ensureWebView builds a new one.
        if (webViewSection != null) {
            webViewSection.release();
            webViewSection = null;
        }
    }
}
