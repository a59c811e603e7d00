package webapp.nativebridge;

import org.json.JSONObject;

import app.quote.QuoteDetailsParser;

import app.activity.base.ActivityHost;
import app.activity.webdriver.BackPressMessage;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.activity.melneno.restapiwebapp.lens.settings.BaseLensSettingsWebAppFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * Base web app subscription that handles the "native_header" callback of the web page.
 */
public abstract class BaseNativeWebFragment extends RestWebAppSubscription {

    public String backPressUrl;
    public String titleText;
    /** The header's right field: its label and values, as the page last sent them. */
    public String rightFieldLabel;
    public String rightFieldValue;
    public String rightFieldSecondValue;

    public BaseNativeWebFragment(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params);
    }

    @Override
    public String processUrl(JSONObject response, String urlString) {
        // A URL the subclass handles locally stops here and never reaches the "native_header"
        // check.
        if (handleUrlLocally(urlString)) {
            return null;
        }
        // The match ignores case and is null-tolerant, so a null URL simply falls through to the
        // null return.
        if (MessageUtils.equalsIgnoreCaseSafe("native_header", urlString)) {
            // The header is parsed later through postToUi rather than on the calling thread, so
            // the bridge callbacks run after this method returns.
            postToUi(() -> handleNativeHeader(response));
        }
        // Every path returns null, whether or not the URL was recognised.
        return null;
    }

    /**
     * Receives the parsed header fields. The right field is forwarded with its label moved to the
     * second argument, the left field only records the back-press URL, and the title is both
     * stored and posted to the host.
     */
    public QuoteDetailsParser bridge = new QuoteDetailsParser() {
        @Override
        public void onRightField(String label, String value1, String value2) {
            handleRightField(value1, label, value2);
        }

        @Override
        public void onLeftField(String url, String value1, String value2) {
            backPressUrl = url;
        }

        @Override
        public void setTitle(String title) {
            titleText = title;
            postTitle(title);
        }
    };

    public final void handleNativeHeader(JSONObject response) {
        bridge.parseResponse(response);
    }

    /**
     * Only hosts that are BaseLensSettingsWebAppFragment show the title; any other host ignores
     * it.
     */
    public final void applyTitle(String title) {
        ActivityHost activity = getHost();
        if (activity instanceof BaseLensSettingsWebAppFragment) {
            ((BaseLensSettingsWebAppFragment) activity).setupTitle(CoreUtils.sanitize(title));
        }
    }

    /**
     * The title is applied later through postToUi, so getTitleText can already return the new
     * value before the host shows it.
     */
    public void postTitle(String value) {
        postToUi(() -> applyTitle(value));
    }

    public String getTitleText() {
        return titleText;
    }

    /** Keeps the header's right field (subclasses show it). */
    public void handleRightField(String value, String label, String secondValue) {
        rightFieldValue = value;
        rightFieldLabel = label;
        rightFieldSecondValue = secondValue;
    }

    /** The back message for the header's back URL: the page's "back" action with the URL to go to. */
    public JSONObject buildMessage(String url) {
        JSONObject message = new JSONObject();
        try {
            message.put("action", "back");
            message.put("url", url);
        } catch (org.json.JSONException e) {
            MessageUtils.logError("BaseNativeWebFragment.buildMessage " + e);
        }
        return message;
    }

    @Override
    public BackPressMessage getBackPressMessage() {
        return CoreUtils.isNotBlank(backPressUrl)
                ? new BackPressMessage(buildMessage(backPressUrl).toString(), BackPressMessage.Type.DONT_WAIT_RESPONSE)
                : super.getBackPressMessage();
    }
}
