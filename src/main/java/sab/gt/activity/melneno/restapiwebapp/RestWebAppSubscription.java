package sab.gt.activity.melneno.restapiwebapp;

import android.app.Activity;

import text.CoreUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import control.Control;
import control.Record;
import control.RecordListener;
import app.flags.IntFlags;

import webapp.WebAppEvents;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import app.activity.webdriver.WebDrivenHostView;
import app.activity.webdriver.WebDrivenSubscription;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.orders.orderentry.Oe2KeyboardView;
import shared.app.BaseTwsPlatform;
import app.shared.persistent.AppConfig;
import app.shared.web.WebAppParams;

import utils.DebugSettings;
import utils.MessageUtils;

import webdriver.HandshakePayload;
import webdriver.WebAppDescriptorsDownloadRequest;
import webdriver.WebDrivenCommand;

/**
 * An extension of {@link WebDrivenSubscription} to display REST based web apps.
 * It can also be configured with additional parameters using {@link WebAppParams}.
 */
public abstract class RestWebAppSubscription extends WebDrivenSubscription implements WebAppEvents, command.CommandHost {
    /**
     * Keys registered with Control; kept unique and non-blank by addPendingKey, and the
     * copy-on-write list lets unsubscribeAll iterate while onKeyRemoved removes entries.
     */
    public final List<String> pendingKeys = new CopyOnWriteArrayList<String>();
    /** JSON commands sent for the page and not answered yet (see startCommand/endCommand). */
    public final List<String> runningCommands = new CopyOnWriteArrayList<String>();
    public final WebAppParams webAppParams;
    public RestWebAppUrlLogic urlLogic;
    /**
     * Text of the numeric input being edited; "0" is the empty state, so the keyboard logic treats
     * it as a blank value to replace.
     */
    public String currentInput = "0";

    public RestWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams webAppParams) {
        super(key);

        // With debug enabled and a custom URL set, the params are forced to that URL and SSO is
        // skipped; null params are created first so the override still applies.
        String customUrl = AppConfig.instance.getCustomWebAppUrl();
        if (DebugSettings.instance().isDebugEnabled() && CoreUtils.isNotBlank(customUrl)) {
            if(webAppParams == null){
                webAppParams = new WebAppParams();
            }
            webAppParams.setBaseUrl(customUrl);
            webAppParams.setSkipSsoAuthentication(true);
            MessageUtils.logWarning("RestWebAppSubscription: is using custom URL: " + customUrl + ", it will skip SSO authentication");
        }
        this.webAppParams = webAppParams; // save the parameters
    }

    /**
     * Unsubscribe from all components
     */
    @Override
    public void unsubscribeAll() {
        // Each unsubscribe may call back into onKeyRemoved; the copy-on-write list keeps this loop
        // on its snapshot.
        for (String c : pendingKeys) {
            releaseMarketData(c);
            Control.getInstance().unsubscribe(c);
        }
    }

    /**
     * Shows the error on the hosting view, if there is one.
     */
    @Override
    public boolean handleError(int level, String message) {
        // Returns true even without a host, so the error counts as handled and is only logged.
        WebDrivenHostView host = webDrivenHost();
        if (host == null) {
            logger().err(".errorHandle: no consumer found");
            return true;
        }

        WebDrivenHostView.showLoadingResult(level, message, host);
        return true;
    }

    @Override
    public void onSubscriptionPause() {
    }

    /** A REST web app loads once it is ready (TaxOptimizerWebAppSubscription: its account is known). */
    @Override
    public boolean isLoadable() {
        return isReady();
    }

    /**
     * Checks if page was loaded.
     */
    @Override
    public boolean isPageLoaded() {
        WebDrivenHostView host = webDrivenHost();
        return (host != null) && host.pageLoaded();
    }

    /**
     * Updates the url logic, if it was created.
     */
    public final void initUrlLogic(){
        if (urlLogic != null) {
            urlLogic.update();
        }
    }

    /**
     * Web app parameters may be {@code null}, so the method handles that case and creates empty ones.
     */
    /** Loads the web app again: its URL is composed anew (fresh SSO parameters) and handed to the page. */
    public void refreshWebApp() {
        if (urlLogic != null) {
            urlLogic.loadUrl();
        }
    }

    /**
     * Reloads the page from its address composed anew: its callers change what it is built from first (the debug
     * page's typed base URL, the article, the delivery, the account).
     */
    @Override
    public void reload() {
        refreshWebApp();
    }

    // ------------------------------------------------------------------ CommandHost (JSON commands of the page)

    @Override
    public void startCommand(String command) {
        runningCommands.add(command);
        logger().log(".startCommand " + command);
    }

    @Override
    public void endCommand(String command) {
        runningCommands.remove(command);
        logger().log(".endCommand " + command);
    }

    /** The page the command replies go to. */
    @Override
    public WebDrivenHostView getWebApp() {
        return hostView();
    }

    public boolean hasRunningCommands() {
        return !runningCommands.isEmpty();
    }

    /** Sets the value typed into the page's native keyboard; null resets it to the initial "0". */
    public void setCurrentInput(String input) {
        currentInput = input != null ? input : "0";
    }

    public WebAppParams getWebAppParams() {
        // A fresh empty instance is returned on each call when none was given, so changes to it
        // are not kept.
        return webAppParams == null ? new WebAppParams() : webAppParams;
    }

    /** The subclasses' name for {@link #getWebAppParams()}. */
    public WebAppParams webAppInitData() {
        return getWebAppParams();
    }

    //region ############### Url handling

    /**
     * Derived web base can override and return custom url.
     */
    @Override
    public String getWebAppUrl() { return null;
    }

    public boolean handleUrlLocally(String url) {
        // False when the url logic is not created yet, so processUrl falls back to the default
        // handling.
        return (urlLogic != null) && urlLogic.handleUrl(url, webDrivenHost());
    }

    /**
     * Runs on the UI thread (see onWebAppMessage); does nothing unless the host fragment is a
     * RestWebAppFragment.
     */
    public final void applyUserInput(JSONObject data, String action) {
        RestWebAppFragment<?> webAppFragment = (RestWebAppFragment<?>)hostFragment();
        if (webAppFragment != null) {
            if (data != null) {
                // A selected option only seeds currentInput and does not reinitialise the input
                // view; otherwise the text seeds it and the input is set up with skin and options.
                if (data.has("sel_option_value")) {
                    // Initialize the number input with the current value.
                    currentInput = data.optString("sel_option_value");
                } else {
                    // Initialize the number input with a default value.
                    currentInput = data.optString("text");
                    String skin_class = data.optString("skin_class");
                    JSONArray options = data.optJSONArray("options");
                    webAppFragment.initializeUserInput(
                            "user_input_on".equals(action),
                            skin_class,
                            options);
                }
            } else {
                // Without data the input is still switched on or off, with no skin or options.
                webAppFragment.initializeUserInput(
                        "user_input_on".equals(action),
                        null,
                        null);
            }
        }
    }

    public abstract RestWebAppUrlLogic createUrlLogic();

    /**
     * below methods are related to Oe2KeyboardView
     */
    public void onKeyboardInput(Oe2KeyboardView.TextEdit textEdit) {
        // Transforming an empty string shows whether the key produces a character of its own
        // (digit or point) or edits the value (such as delete).
        String key = textEdit.transform("");
        if (CoreUtils.isNotBlank(key)) {
            // A key that produces a character.
            if ("0".equals(currentInput)) {
                if ("0".equals(key)) {
                    // Leading zeros are ignored.
                    return;
                } else if (".".equals(key)) {
                    // The decimal point is applied to the current '0'.
                    currentInput = textEdit.transform(currentInput);
                } else {
                    // Replacing the original '0' value with the new value.
                    currentInput = key;
                }
            } else {
                // Blocks a key once two decimals exist: "12.34" has iDec 2 and length 5, so 4 <= 4
                // rejects it, while "12.3" gives 4 <= 3 and is accepted.
                int iDec = currentInput.lastIndexOf(".");
                if ((iDec != -1) && ((iDec + 2) <= (currentInput.length() - 1))) {
                    // At most two decimal places are accepted.
                    return;
                }

                String input = textEdit.transform(currentInput);
                currentInput = input;
            }
        } else {
            // A key without a character of its own is applied to the current value.
            String result = textEdit.transform(currentInput);

            // An edit that empties the value, such as deleting the last digit of "5", falls back
            // to "0".
            if (CoreUtils.isNotBlank(result)) {
                // Store the calculated result value.
                currentInput = result;
            } else {
                // Fall back to "0" when the value becomes empty.
                currentInput = "0";
            }
        }

        // The updated value is sent after every accepted key; ignored keys return earlier and send
        // nothing.
        try {
            JSONObject data = new JSONObject()
                    .put("action", "user_input")
                    .put("data", new JSONObject()
                            .put("text", currentInput));
            // Assumes a host is attached; a null host here would throw.
            webDrivenHost().sendToWebApp(data.toString());
        } catch (JSONException e) {
            MessageUtils.logErrorWithCause("Json containing the data from custom keyboard cannot be created.", e);
        }
    }

    public void onOptionSelected(String optionsTitle, Integer selectedOption) {

    }

    public void onWheelSelection(String wheelSelection) {
        try {
            JSONObject data = new JSONObject()
                    .put("action", "user_input")
                    .put("data", new JSONObject()
                            .put("sel_option_key", wheelSelection)
                    );
            // Assumes a host is attached, as in onKeyboardInput.
            webDrivenHost().sendToWebApp(data.toString());
        } catch (JSONException e) {
            MessageUtils.logErrorWithCause("Json containing the data from custom keyboard's wheel cannot be created.", e);
        }
    }

    /**
     * Unlike getWebAppParams this may return null.
     */
    public WebAppParams getRawParams() {
        return webAppParams;
    }
    //endregion

    //region ############### WebAppEvents implementation
    @Override
    public void onWebAppMessage(String type, JSONObject data){
        if ("market_data".equals(type)) {
            requestMarketData(data);
            return;
        }
        // Web app messages may arrive off the UI thread; the type is passed as the action.
        BaseTwsPlatform.runOnUiThread(()->applyUserInput(data, type));
    }

    @Override
    public HandshakePayload getWebDrivenHandler() {
        return null;
    }
    @Override
    public WebDrivenCommand.Type getCommandType(){
        return null;
    }

    // We don't process responses from web app
    @Override
    public String getResponseData(JSONObject request) {
        return null;
    }
    //endregion

    //region ############### Market data the page asks for
    /** The listeners of the contracts whose market data the page asked for, by conidEx (the pendingKeys entries). */
    private final Map<String, RecordListener> marketDataListeners = new ConcurrentHashMap<>();

    /** The record of a contract whose market data the page asks for. */
    public Record recordForConid(String conidExStr) {
        return Control.getInstance().getRecord(conidExStr);
    }

    /**
     * The fields the page needs of this record, before they are added to its request; a page type that keeps them
     * (e.g. by security type, for its next records) overrides this. The base keeps nothing.
     */
    public void addRequiredFlags(Record record, IntFlags requiredFlags) {
    }

    /**
     * The "market_data" action of the page, data {"conidEx": "265598@SMART", "fields": [31, 84, ...]}: the contract's record
     * is asked with those fields too, and each update goes back to the page as {"action": "market_data", "data":
     * {"conidEx": ..., "values": {"31": "...", ...}}}. unsubscribeAll cancels it with the page's other keys.
     */
    public void requestMarketData(JSONObject data) {
        String conidEx = data != null ? data.optString("conidEx", null) : null;
        if (CoreUtils.isEmpty(conidEx)) {
            logger().err(".requestMarketData no conidEx: " + data);
            return;
        }
        IntFlags flags = new IntFlags();
        JSONArray ids = data.optJSONArray("fields");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            flags.add(ids.optInt(i));
        }
        Record record = recordForConid(conidEx);
        addRequiredFlags(record, flags);
        Set<String> fields = new LinkedHashSet<>();
        String current = record.getRequestFields();
        if (CoreUtils.isNotEmpty(current)) {
            for (String id : current.split(",")) {
                fields.add(id.trim());
            }
        }
        for (Integer id : flags.getValues()) {
            fields.add(String.valueOf(id));
        }
        record.setRequestFields(String.join(",", fields));
        RecordListener listener = new RecordListener() {
            @Override
            public void onRecord(Record r) {
                sendMarketData(conidEx, r, flags);
            }
        };
        RecordListener previous = marketDataListeners.put(conidEx, listener);
        if (previous != null) {
            record.unsubscribeListener(previous);
        }
        addPendingKey(conidEx);
        record.subscribeListener(listener);
    }

    private void sendMarketData(String conidEx, Record record, IntFlags flags) {
        try {
            JSONObject values = new JSONObject();
            for (Integer id : flags.getValues()) {
                values.put(String.valueOf(id), record.getFieldValue(id));
            }
            JSONObject message = new JSONObject()
                    .put("action", "market_data")
                    .put("data", new JSONObject().put("conidEx", conidEx).put("values", values));
            sendToWebApp(message.toString());
        } catch (JSONException e) {
            logger().err(".sendMarketData can't build the reply for " + conidEx, e);
        }
    }

    private void releaseMarketData(String conidEx) {
        RecordListener listener = marketDataListeners.remove(conidEx);
        if (listener != null) {
            Control.getInstance().getRecord(conidEx).unsubscribeListener(listener);
        }
    }
    //endregion

    //region ############### Subscription implementation
    @Override
    public void onKeyRemoved(String key) {
        pendingKeys.remove(key);
        releaseMarketData(key);
    }

    @Override
    public void onInitialize() {
        // createUrlLogic must not return null, since init is called on it straight away.
        urlLogic = createUrlLogic();
        urlLogic.init();
        initUrlLogic();
    }

    @Override
    public void addPendingKey(String key) {
        if (CoreUtils.isNotBlank(key) && !pendingKeys.contains(key))
            pendingKeys.add(key);
    }

    public WebAppDescriptorsDownloadRequest getLoader() {
        return null;
    }

    @Override
    public void onAttachActivity(BaseActivity activity) {
        super.onAttachActivity(activity);
        initUrlLogic();
    }

    @Override
    public void onAttach2(Activity t) {
        onAttachActivity((BaseActivity)t);
    }

    @Override
    public String processUrl(JSONObject jsUrlData, String controller) throws JSONException {
        // A locally handled URL returns null and skips the default processing.
        if (handleUrlLocally(controller))
            return null;
        return super.processUrl(jsUrlData, controller);
    }

    @Override
    public void onAttachTab(ActivityHost t) {
        super.onAttachTab(t);
        initUrlLogic();
    }
    //endregion

    //region ############### BaseSubscription implementation
    /**
     * Clean-ups all sub-components
     */
    @Override
    public void onRelease() {
        // Url logic is released before the keys are unsubscribed and the web-driven part is
        // released; the null check makes a second release harmless.
        if (urlLogic != null) {
            urlLogic.release();
            urlLogic = null;
        }

        unsubscribeAll();
        releaseWebDriven(true);
    }
    //endregion
}
