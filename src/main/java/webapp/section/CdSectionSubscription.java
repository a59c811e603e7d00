package webapp.section;

import android.app.Activity;

import org.json.JSONObject;

import app.performance.PerformanceDetailsWebViewWrapper;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import app.activity.webdriver.WebDrivenHostView;
import app.activity.webdriver.WebDrivenSubscription;
import app.shared.activity.base.BaseSubscription;

import utils.MessageUtils;

/**
 * Web app section that attaches to the WebView supplied by its activity or fragment.
 */
public abstract class CdSectionSubscription extends WebDrivenSubscription {

    /**
     * Web section bound to a wrapper that its host finds by webViewId.
     */
    public final String webViewId;
    public WebViewProvider webViewProvider;
    public String sectionTitle;
    public String conidEx;
    public boolean pendingBind;

    public CdSectionSubscription(String webViewId) {
        super(BaseSubscription.SubscriptionKey.DEFAULT);
        this.webViewId = webViewId;
    }

    /**
     * A null wrapper clears the GUI component, so the subscription never keeps a stale view.
     */
    public final void bindWebViewWrapper(PerformanceDetailsWebViewWrapper pdWrapper) {
        if (pdWrapper != null) {
            pdWrapper.setSubscription(this);
            setGuiComponent(pdWrapper);
        } else {
            setGuiComponent(null);
            // The section may have been disabled by the user.
            MessageUtils.logInfo(
                    getClass().getSimpleName() + ".bindGuiComponent(...): nothing to bind - GUI section could be disabled by user. ");
        }
    }

    /** The contract (conid@exchange) the section shows; the contract details subscription sets it. */
    public String getConidEx() {
        return conidEx;
    }

    public void setConidEx(String conidEx) {
        this.conidEx = conidEx;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    @Override
    public void unbindActivity(Activity activity) {
        unbindSection((BaseActivity) activity);
    }

    /**
     * pendingBind makes the next bindProvider switch the subscription back on after this
     * deactivation.
     */
    public void unbindSection(BaseActivity activity) {
        setActive(false);
        pendingBind = true;
        webViewProvider = null;
        setGuiComponent(null);
    }

    /**
     * The screen let go of the section (unbindSection): the section's subscription runs on as its own state
     * subscription, so its page data is there when a screen binds it again.
     */
    public void activateStateSubscription() {
        setActive(true);
    }

    /**
     * The wrapper is bound before reactivation, so the subscription only becomes active while a
     * view is attached.
     */
    public final void bindProvider(WebViewProvider provider) {
        webViewProvider = provider;
        PerformanceDetailsWebViewWrapper pdWrapper = provider.webViewWrapper(webViewId);
        bindWebViewWrapper(pdWrapper);
        if (pendingBind) {
            setActive(true);
            pendingBind = false;
        }
    }

    public void preBind(BaseActivity activity) {
        // A host that is not a provider is only logged; the base binding still runs.
        if (activity instanceof WebViewProvider) {
            WebViewProvider provider = (WebViewProvider) activity;
            bindProvider(provider);
        } else {
            MessageUtils.logError(String.format(
                    "%s.preBind(...): activity type %s isn't ready for CdSectionWebApp",
                    getClass().getSimpleName(), activity));
        }
    }

    @Override
    public void bindActivity(Activity activity) {
        preBind((BaseActivity) activity);
        super.bindActivity(activity);
    }

    /** Hook of bindFragment: a fragment host that provides the web views binds the section's one. */
    @Override
    public void onBind(ActivityHost gui) {
        if (gui instanceof WebViewProvider) {
            WebViewProvider provider = (WebViewProvider) gui;
            bindProvider(provider);
        } else {
            MessageUtils.logError(String.format(
                    "%s.preBind(...): fragment type %s isn't ready for CdSectionWebApp",
                    getClass().getSimpleName(), gui));
        }
        super.onBind(gui);
    }

    /** The wrapper that shows the section's page becomes the host view; null lets go of the current one. */
    public void setGuiComponent(PerformanceDetailsWebViewWrapper gui) {
        if (gui != null) {
            attachHostView(gui);
        } else {
            WebDrivenHostView current = hostView();
            if (current != null) {
                detachHostView(current);
            }
        }
    }

    /** The web view wrapper that shows the section, or null. */
    public WebDrivenHostView getGui() {
        return hostView();
    }

    @Override
    public String preProcessReceivedData(JSONObject jResponse) {
        JSONObject jData = jResponse.optJSONObject("P");

        if (logger().extLogEnabled()) {
            String type = jResponse.optString("T");
            logger().log(String.format(".preProcessReceivedData(...): type=%s " + "(data=%s)",
                    type, jResponse));
        }

        // An empty or missing P object yields null, so nothing is forwarded.
        return jData != null && jData.length() > 0 ? jData.toString() : null;
    }
}
