/*
 * Holds the state of a video web app session: the URL to open, the window title, the last
 * requested size and the web app full-screen flag. Once the page loads, onWebAppLoaded sends an
 * open_video action carrying the stored URL. preProcessReceivedData unwraps incoming messages.
 * processUrl turns toggle_webapp_size actions into a size update that is forwarded to the attached
 * VideoFragment's onToggleWebappSize. Pausing is skipped while PipUtils reports picture-in-picture
 * mode.
 */
package app.activity.video;

import text.CoreUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.activity.webdriver.WebDrivenHostView;
import app.activity.webdriver.WebDrivenSubscription;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.PipUtils;

import utils.MessageUtils;

import webdriver.HandshakePayload;
import webdriver.WebDrivenCommand;

public class VideoSubscription extends WebDrivenSubscription {
    public String url;
    public String title;
    /**
     * Changed only in toggleWebappSizeInternal; toggleSize reads it to choose the next size.
     */
    public String size = "regular"; // "extended" | "regular" | "condensed"
    public boolean webAppFullScreen;

    public List supportedFeatures() {
        // Advertises PIC_IN_PIC only where picture-in-picture is supported; otherwise the result
        // is null, not an empty list.
        return PipUtils.isPipSupported() ? Arrays.asList("PIC_IN_PIC") : null;
    }

    @Override
    public HandshakePayload getWebDrivenHandler() {
        return new HandshakePayload(webAppVersion(), null) {
            @Override
            public void fillPayload(JSONObject handshakePayload) {
                // no extra payload fields
            }
        };
    }

    public boolean handleCommand(WebDrivenHostView view, String data) {
        // Always returns false, so no command is handled here.
        return false;
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {return WebDrivenCommand.Type.VIDEO;}

    public String webAppPage() {return "video.html";}

    @Override
    public BaseSubscription.SurvivalLevel survivalLevel() {return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;}

    /**
     * Only the web app version is added to the body; the header is left untouched.
     */
    public void fillRequest(JSONObject body, final JSONObject header) throws JSONException {
        body.put("V", webAppVersion());
    }

    //------------------------------- WEB APP COMMANDS ----------------------------------------------

    @Override
    public void onWebAppLoaded(String pageUrl) {
        super.onWebAppLoaded(pageUrl);
        // Nothing is sent when no URL was set, for example when createSubscription found no link
        // arguments.
        if (url != null) {
            try {
                JSONObject data = new JSONObject().put("url", url);
                JSONObject actionJO = new JSONObject().put("action", "open_video").put("data", data);
                sendToWebApp(actionJO.toString());
            } catch (JSONException e) {
                MessageUtils.logErrorWithCause("VideoSubscription.onWebAppLoaded: " + e, e);
            }
        }
    }

    @Override
    public String preProcessReceivedData(JSONObject source) {
        String messageType = null;
        JSONObject data = null;

        try {
            // Both P and T must be present. A missing key throws JSONException, which is logged,
            // and the method returns null.
            data = source.getJSONObject("P");
            messageType = source.getString("T");
            if (MessageUtils.hasExtLog()) {
                MessageUtils.logInfo("VideoSubscription.preProcessReceivedData: " + source);
            }

            // BT messages, in any letter case, pass their P payload through, and HS messages yield
            // null. Any other type is logged as unexpected but its payload is still returned.
            if (!MessageUtils.equalsIgnoreCaseSafe(messageType, "BT")) {
                if (CoreUtils.stringsEqual(messageType, "HS")) {
                    data = null;
                } else {
                    MessageUtils.logError("VideoSubscription.preProcessReceivedData: unexpected message type=\"" + messageType
                            + "\", " + source);
                }
            }

            if (data != null) {
                return data.toString();
            }
        } catch (JSONException e) {
            MessageUtils.logWithFlag(e.getMessage(), true);
        }
        return null;
    }

    @Override
    public String processUrl(JSONObject json, String action) throws JSONException {
        // Only toggle_webapp_size is handled here and returns null; other actions go to the
        // superclass, whose result is returned.
        if ("toggle_webapp_size".equals(action)) {
            JSONObject data = json.getJSONObject("data");
            MessageUtils.logInfo("preProcessCustomSentData FIELD_TOGGLE_WEBAPP_SIZE data=" + data);
            final String size = data.optString("size");
            final String title = data.optString("title");

            MessageUtils.logInfo(" size=" + size + "; title=" + title);

            // A missing or blank size leaves the state unchanged.
            if (CoreUtils.isNotBlank(size)) {
                try {
                    toggleWebappSizeInternal(size, title);
                } catch (Exception e) {
                    // Failures from the fragment call are logged rather than thrown, and null is
                    // still returned.
                    MessageUtils.logErrorWithCause("onToggleWebappSize error: " + e, e);
                }
            }
        } else {
            return super.processUrl(json, action);
        }
        return null;
    }

    @Override
    public void onSubscriptionPause()                                {
        // While in picture-in-picture the pause is skipped; VideoActivity.onStop clears that flag.
        if (!PipUtils.isInPipMode()) {
            super.onSubscriptionPause();
        }
    }
    public void setUrl(String url)                  {this.url = url;}
    public void setWebAppFullScreen(boolean value, String title) {
        webAppFullScreen = value;
        this.title = title;
    }
    public boolean isWebAppFullScreen() { return webAppFullScreen; }

    public String getTitle() { return title; }

    /**
     * Flips between sizes: from regular it goes to extended with the fixed title string; from
     * extended or condensed it goes to regular with a null title.
     */
    public void toggleSize() {
        String expand = CoreUtils.stringsEqual(size, "regular") ? "extended" : "regular";
        String title  = CoreUtils.stringsEqual(size, "regular") ? "Real Vision" : null;

        toggleWebappSizeInternal(expand, title);
    }

    //-----------------------------------------------------------------------------------------

    private void toggleWebappSizeInternal(String webappSize, String windowTitle) {
        // size is updated even with no fragment attached, so the next toggleSize still flips from
        // the right state.
        size = webappSize;
        // Assumes the attached fragment is a VideoFragment.
        VideoFragment fragment = (VideoFragment) getFragment();
        if (fragment != null) {
            fragment.onToggleWebappSize(webappSize, windowTitle);
        }
    }

    public VideoSubscription(BaseSubscription.SubscriptionKey myKey) {super(myKey);}
}
