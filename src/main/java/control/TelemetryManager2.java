/*
 * Records app telemetry such as screen opens and closes, touches, web app events and web-socket
 * status, turns each into a compact JSON request, and sends it through the service, queuing
 * requests while no session is ready. Most entry points check the shared enabled flag, often with
 * a demo/feature gate as well. They then funnel into buildAndSend, which sets "a", a
 * symbol-encoded "c" and optional "f" and "i" fields and calls enqueueOrSend. That method runs
 * enqueueEvent as a submitted task, or inline for logout. Touch tracking attaches a 1x1 overlay
 * per window on open and removes it on close.
 */
package control;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.GsonBuilder;

import app.command.ApiRequest;
import command.ResponseCallback;
import app.contract.state.ContractSelectedParcelable;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.tracking.EventNameMapper;
import app.tracking.OptionalInfoProvider;
import app.tracking.TimestampedRequest;
import app.tracking.ViewHierarchyUtils;

import fix.tag.FieldTags;
import fix.tag.FixTag;

import res.LabelKeys;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telemetry.TelemetryAppComponent;
import telemetry.TradingViewTelemetryHolder;

import text.CoreUtils;

import utils.AppContextFacade;
import utils.AppState;
import utils.FeaturesHelper;
import utils.FilledPair;
import utils.MarginPair;
import utils.MessageUtils;

import fix.message.ActionContext;

public class TelemetryManager2 extends TelemetryManager {

    /**
     * Actions whose caption is sent raw: buildAndSend puts only the first caption item into "c",
     * unencoded, so callers using these actions must pass a non-null, non-empty caption.
     */
    public final static List<String> passthroughEvents = new ArrayList<>(Arrays
            .asList(
            "error", 
            "trades2_telemetry", 
            "services_web_socket_telemetry",
            "full_chart_telemetry"));

    /**
     * Events waiting for a ready session; enqueueEvent adds to it, flushQueue drains it with poll,
     * and reset clears it once it grows past 200.
     */
    public final ConcurrentLinkedQueue<TimestampedRequest> pendingEvents = new ConcurrentLinkedQueue<>();
    /**
     * Maps each cleaned caption string to the numeric id encodeSymbols gave it, so repeats are
     * sent as the bare id; reset clears it.
     */
    public final ConcurrentHashMap<String, Integer> symbolIds = new ConcurrentHashMap<>();
    /**
     * Next id to hand out; it starts at 1 and returns to 1 on reset, so ids restart together with
     * the table.
     */
    public final AtomicInteger nextSymbolId = new AtomicInteger(1);
    /**
     * Set by the first reportError that gets through; while it is true, further errors and
     * exceptions are dropped until reset clears it.
     */
    public final AtomicBoolean errorReported = new AtomicBoolean(false);
    /**
     * Master switch checked by most senders; it starts true unless AppState reports the app as
     * both offline and restricted.
     */
    public final AtomicBoolean enabled;
    /**
     * Touch overlay view currently attached for each tracked window; addTouchOverlay fills it and
     * removeOverlay empties it.
     */
    public Map<Window, View> overlays = new HashMap<>();

    public TelemetryManager2() {
        // The expression is false only when both flags are true; for example, offline=true with
        // restricted=false still gives enabled=true.
        enabled = new AtomicBoolean(!AppState.instance.isOffline() || !AppState.instance.isRestricted());
        MessageUtils.logInfo("TelemetryManager enabled: " + enabled.get());
    }

    /**
     * Adds "key=value" with the value formatted by FixTag.formatBoolean.
     */
    // ---- the names the screens use (Control.ensureSessionStats())

    public void addEvent(String from, String message) {
        // Sent as a "logging" event at debug level carrying the message; nothing happens while
        // disabled.
        logWebAppEvent(from, message);
    }

    public void trackFragmentShown(Fragment fragment, TelemetryAppComponent component) {
        // A fragment open is reported only as an "open" window event, with no touch overlay
        // attached.
        reportFragmentOpened(fragment, component);
    }

    public void trackFragmentHidden(Fragment fragment, TelemetryAppComponent component) {
        // The close event is sent only while the fragment is attached to an activity.
        reportFragmentClosed(fragment, component);
    }

    public void fragmentResumed(DialogFragment dialogFragment) {
        // Attaches a touch overlay to the dialog's window and sends "open", provided the dialog,
        // its owner activity and its window are all non-null.
        reportDialogOpened(dialogFragment);
    }

    public void fragmentPaused(DialogFragment dialogFragment) {
        // Sends "close" only if an overlay had been attached for the dialog's window.
        reportDialogClosed(dialogFragment);
    }

    public void logFaqTagOpened(String source) {
        // Reported as "open" with caption FAQManager plus the source, without the
        // ComplianceAnnotation detail.
        sendFaqOpened(source);
    }

    public void logFriendReferralOpened(String versionNumber, String accountId) {
        // Sent as a miscReport that carries the app version, with the agreement version and
        // account id as details.
        sendReferAFriend(versionNumber, accountId);
    }

    public void logComplianceAnnotationLearnMore(String component, String event) {
        // Click event whose caption is component, event, LearnMore, with the ComplianceAnnotation
        // detail.
        sendLearnMore(component, event);
    }

    public void logComplianceAnnotationDismiss(String component, String event) {
        // The same click event as learn-more, but with OK as the last caption item.
        sendOkClicked(component, event);
    }

    /** An event with its own JSON body (order entry tickets); the caption defaults to the action. */
    public void logEvent(final String action, final List<String> caption, final JSONObject request) {
        if (!enabled.get()) {
            return;
        }
        try {
            // The caller's request object receives "a", "c" and any optional fields directly. The
            // queue entry is given a null time.
            buildAndSend(request, action, null, caption != null ? caption : Collections.singletonList(action), null, null);
        } catch (JSONException e) {
            MessageUtils.logException(e);
        }
    }

    public void logEvent(String component, String event) {
        // Sent as "open" with caption component plus event and the ComplianceAnnotation detail.
        sendOpenEvent(component, event);
    }

    /** A compliance annotation sheet was opened (component id, the annotation's property id). */
    public void putAnnotation(String component, String propertyId) {
        // Same path as logEvent(component, event): an "open" event carrying the
        // ComplianceAnnotation detail.
        sendOpenEvent(component, propertyId);
    }

    /** The trade push disclaimer was acknowledged (its plain text). */
    public void logDisclaimer(String disclaimer) {
        // The disclaimer text is placed under "i"."disclaimer", and the event carries the current
        // time.
        sendTradePushEvent(disclaimer);
    }

    /** The post-trade screen was switched on or off (settings switch). */
    public void applyPostOrderStatus(Activity activity, Boolean enabled) {
        // A null Boolean throws NullPointerException when it is unboxed for sendPostTradeEvent.
        sendPostTradeEvent(activity, enabled);
    }

    /** The post-trade screen was switched on or off (from the screen itself). */
    public void setPostTradeScreenEnabled(Activity activity, boolean enabled) {
        // Produces the same EnablePostTrade or DisablePostTrade click as applyPostOrderStatus.
        sendPostTradeEvent(activity, enabled);
    }

    /** A trades request event (rentenex.TradesLogger: success, cancel, latency, counts). */
    public void logTradesEvent(JSONObject event) {
        // The given object is modified: device info is added to it before it is nested under "i".
        sendTradesScreenEvent(event);
    }

    public void onLoggedIn() {
        // When enabled, sends login and then the legacy-navigation choice.
        onLogin();
    }

    public boolean isTelemetryEnabled() {
        return enabled.get();
    }

    public void setTelemetryEnabled(boolean telemetryEnabled) {
        // Changes the flag like setEnabled, but without logging.
        enabled.set(telemetryEnabled);
    }

    /** Sends what is queued. */
    public void save() {
        // Sends queued events at once without checking session readiness; each still needs the
        // telemetry feature to leave.
        flushQueue();
    }

    public void clearCounters() {
        // Has no effect while telemetry is disabled, because reset returns early.
        reset();
    }

    public static void appendKeyValue(JSONArray array, String key, Boolean value) {
        // Appends a single string: for key "x" it gives "x=" followed by whatever
        // FixTag.formatBoolean returns for the value.
        array.put(key + "=" + FixTag.formatBoolean(value));
    }

    /**
     * Window target for a dialog fragment: its component is always Empty, so the screen name falls
     * back to the fragment's class name.
     */
    public static class DialogTarget extends EventTarget {

        public DialogTarget(final DialogFragment dialogFragment) {
            super(dialogFragment, TelemetryAppComponent.Empty);
        }

        @Override
        public String getWindowTag() {
            // Needs the dialog and its window to exist; reads the tag stored on the root view
            // under LabelKeys.WINDOW_TAG.
            final Object tag = ((DialogFragment) getSource()).getDialog().getWindow().getDecorView().getRootView()
                    .getTag(LabelKeys.WINDOW_TAG);
            return tag == null ? null : tag.toString();
        }

        @Override
        public ContractSelectedParcelable getSourceOptionalInfo() {
            // Optional contract info comes from the hosting activity when it implements
            // OptionalInfoProvider; otherwise it is null.
            return ((DialogFragment) getSource()).getActivity() instanceof OptionalInfoProvider
                    ? ((OptionalInfoProvider) ((DialogFragment) getSource()).getActivity()).getOptionalInfo() : null;
        }
    }

    /**
     * Window target for an activity; the tag and the optional info both come from the activity
     * itself.
     */
    public static class ActivityTarget extends EventTarget {

        public ActivityTarget(final Activity activity, final TelemetryAppComponent component) {
            super(activity, component);
        }

        @Override
        public String getWindowTag() {
            final Object tag = ((Activity) getSource()).getWindow().getDecorView().getRootView()
                    .getTag(LabelKeys.WINDOW_TAG);
            return tag == null ? null : tag.toString();
        }

        @Override
        public ContractSelectedParcelable getSourceOptionalInfo() {
            return getSource() instanceof OptionalInfoProvider
                    ? ((OptionalInfoProvider) getSource()).getOptionalInfo() : null;
        }
    }

    /**
     * Window target for a fragment; every lookup goes through its current activity.
     */
    public static class FragmentTarget extends EventTarget {

        public FragmentTarget(final Fragment fragment, final TelemetryAppComponent component) {
            super(fragment, component);
        }

        @Override
        public String getWindowTag() {
            // Returns null when the fragment is detached or no tag is set; otherwise the tag's
            // string form, which is looked up a second time to produce the result.
            return ((Fragment) getSource()).getActivity() == null ? null
                    : ((Fragment) getSource()).getActivity().getWindow().getDecorView().getRootView()
                    .getTag(LabelKeys.WINDOW_TAG) == null ? null : ((Fragment) getSource()).getActivity()
                    .getWindow().getDecorView().getRootView().getTag(LabelKeys.WINDOW_TAG).toString();
        }

        @Override
        public ContractSelectedParcelable getSourceOptionalInfo() {
            return ((Fragment) getSource()).getActivity() instanceof OptionalInfoProvider
                    ? ((OptionalInfoProvider) ((Fragment) getSource()).getActivity()).getOptionalInfo() : null;
        }
    }

    /**
     * Pairs the object that produced a window event with its component; subclasses decide where
     * the window tag and optional contract info come from.
     */
    public static abstract class EventTarget {

        public final Object source;
        public final TelemetryAppComponent component;

        public EventTarget(final Object source, final TelemetryAppComponent component) {
            this.source = source;
            this.component = component;
        }

        public final String getScreenName() {
            // TradeWorldwide gets a fixed screen name, and every other component falls back to the
            // source's class name; a null component would throw in the switch.
            switch (component) {
                case TradeWorldwide:
                    return "tradeWorldwideView";
            }
            return ViewHierarchyUtils.getClassName(source);
        }

        public final Object getSource() {
            return source;
        }

        public abstract String getWindowTag();

        public abstract ContractSelectedParcelable getSourceOptionalInfo();
    }

    private PersistentSettingsApi getPersistentStorage() {
        // Store that holds the one-time recurring flags read and set below.
        return UserPersistentStorage.getInstance();
    }

    public final void reportError(final String error) {
        // compareAndSet lets only the first error through, even under concurrent calls; later
        // errors are dropped until reset. The flag stays set even if sending fails.
        if (errorReported.compareAndSet(false, true)) {
            try {
                // The error text becomes the single caption item, and "error" is a passthrough
                // action, so the text is sent unencoded.
                sendEvent("error", Collections.singletonList(error));
                MessageUtils.logInfo("TelemetryManager error: " + error);
            } catch (Exception ex) {
                MessageUtils.logException(ex);
            }
        }
    }

    /**
     * For example, ["a","b","c"] gives "a^b^c" and an empty list gives "". Empty items add no
     * separator while the builder is still empty, so ["","b"] gives "b".
     */
    public final String joinWithCaret(final List<String> source) {
        StringBuilder sb = new StringBuilder();
        for (String item : source) {
            if (sb.length() > 0) {
                sb.append('^');
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public final void reportException(final Exception ex) {
        // Early exit, so no stack trace is built once an error has already been sent.
        if (errorReported.get()) {
            return;
        }
        String stackTrace;
        // With a message, the helper's formatting is used; without one, the printed stack trace is
        // used, and toString is the last resort if that trace is empty.
        if (CoreUtils.isNotBlank(ex.getMessage())) {
            stackTrace = ViewHierarchyUtils.formatThrowable(ex);
        } else {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            stackTrace = sw.toString();
        }
        if (CoreUtils.isEmpty(stackTrace)) {
            stackTrace = ex.toString();
        }
        // Capped at 700 characters; a 1200-character trace sends only its first 700.
        reportError(stackTrace.substring(0, Math.min(700, stackTrace.length())));
    }

    /**
     * Compresses a caption list: the first time a cleaned string appears it is sent as id:text,
     * and after that as the id alone. With a fresh table, ["AAPL","MSFT","AAPL"] gives
     * "1:AAPL^2:MSFT^1", and a later call with ["MSFT"] gives "2". Null gives null and an empty
     * list gives "".
     */
    public final String encodeSymbols(final List<String> symbols) {
        if (symbols == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < symbols.size(); i++) {

            String symbol = symbols.get(i);
            // Commas, colons and carets would clash with the id:text and ^ separators, so each
            // becomes a space; "A:B" is stored as "A B". A null element throws here.
            symbol = symbol.replaceAll(",|:|\\^", " ");

            Integer symbolId = symbolIds.get(symbol);
            final String toAdd;
            // A new text takes the next id and is stored before it is written out as id:text.
            if (symbolId == null) {
                symbolId = nextSymbolId.getAndIncrement();
                symbolIds.put(symbol, symbolId);
                toAdd = symbolId.toString() + ":" + symbol;
            } else {
                toAdd = symbolId.toString();
            }

            if (i > 0) {
                encoded.append('^');
            }
            encoded.append(toAdd);
        }
        return encoded.toString();
    }

    public final void enqueueEvent(final String source, final JSONObject request, final Long time) {
        final TimestampedRequest event = new TimestampedRequest(source, request, time);

        // When the session is ready, older queued events are sent first so order is kept, and then
        // this event follows.
        if (isSessionReady()) {  //process events in queue first
            flushQueue();
            sendToServer(event);
        } else {
            pendingEvents.add(event);
            // Past 200 waiting events, reset discards the queue along with the symbol table, id
            // counter and error flag; while disabled, reset does nothing and the queue keeps its
            // events.
            if (pendingEvents.size() > 200) {
                reset();
            }
        }
    }

    public final void sendIfEnabled(final String actionType, final List<String> symbols, final List<String> details) {
        // Sends when enabled and either outside demo mode or with the telemetry feature on; any
        // failure goes to reportException instead of reaching the caller.
        if (enabled.get() && (!getService().isDemoMode() || getService().getFeatures().isTelemetryEnabled())) {
            try {
                sendEventWithList(actionType, symbols, details);
            } catch (Exception ex) {
                reportException(ex);
            }
        }
    }

    public final void sendFeaturesTelemetry() {
        // Each feature becomes "name=value"; when CoreUtils reports the map empty, nothing is sent
        // and the service is not stopped.
        final Map<String, String> fs = FeaturesHelper.getAllFeatures();
        if (CoreUtils.isEmptyMap(fs)) return;
        final JSONArray fsAsJson = new JSONArray();
        for (final String featureName : fs.keySet()) {
            fsAsJson.put(featureName + "=" + fs.get(featureName));
        }
        final JSONArray abForcedAsJson = new JSONArray();
        // Forced entries from FeaturesHelper.AbFeature are added as key=formatted boolean through
        // appendKeyValue.
        FeaturesHelper.AbFeature.forcedFeaturesMap().forEach(
                (k, v) -> appendKeyValue(abForcedAsJson, k, v)
        );
        JSONObject request = new JSONObject();
        JSONObject i = new JSONObject();
        try {
            i.put("ab_fs", fsAsJson);
            i.put("ab_forced", abForcedAsJson);
            // The queue entry's source is "spi_order_entry_01" while the body's action is
            // "features_used"; no caption or details are added.
            request.put("a", "features_used");
            request.put("i", i);
            enqueueOrSend("spi_order_entry_01", null, request);
        } catch (JSONException e) {
            MessageUtils.logException(e);
        }
        // Runs after the send attempt, including when building the JSON failed.
        AppContextFacade.stopService();
    }

    public final void sendTouchEvent(final Activity activity, final Window window, final MotionEvent event, final EventTarget target) throws JSONException {
        final ArrayList<String> details = new ArrayList<>();
        ArrayList<String> caption = new ArrayList<>();
        // The caption starts with the screen name, followed by the touch path collected from the
        // window; the collector also fills in details.
        caption.add(target.getScreenName());
        caption.addAll(ViewHierarchyUtils.collectTouchPath(activity, window, event, details));
        // Sent as the click action "c"; JSON errors propagate to the overlay listener, which
        // reports them.
        sendEventWithList("c", caption, details);
    }

    public void sendContractDetailsSwitch(boolean shouldShowLegacyContractDetails) {
        if (!enabled.get()) {
            return;
        }
        try {
            // The action name carries the choice; with no caption and no details, the request has
            // no "c" or "f".
            sendSafe(shouldShowLegacyContractDetails ? "LegacyContractDetails" : "SwitchNextGenContractDetails", null);
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public void sendLegacyNavRevert(boolean shouldShowLegacyMenu) {
        if (!enabled.get()) {
            return;
        }
        try {
            // The action ends in 1 when the legacy menu is shown and in 0 otherwise.
            sendSafe(shouldShowLegacyMenu ? "RevertLegacyNav1" : "RevertLegacyNav0", null);
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public void onLogin() {
        if (!enabled.get()) return;
        try {
            MessageUtils.logInfo("TelemetryManager onLogin(): telemetry feature: " + getService().getFeatures().isTelemetryEnabled());
            // Login is sent first, followed by the navigation choice from AppConfig.
            sendSafe("login", null);
            sendLegacyNavRevert(AppConfig.instance.shouldShowLegacyMenu());
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public void onLogout() {
        if (!enabled.get()) return;
        try {
            // Logout is the one action that enqueueOrSend runs on the calling thread instead of
            // submitting it as a task.
            sendSafe("logout", null);
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public final void sendCloseIfOverlay(final Activity activity, final Window window, final EventTarget target, final boolean sendClose) {
        if (!enabled.get()) {
            return;
        }
        try {
            // The overlay is removed whether or not a close event is wanted.
            final boolean removed = removeOverlay(window);
            // A close is sent only for a window that had an overlay attached, and only when
            // sendClose is true.
            if (removed && sendClose) {
                sendWindowEvent("close", target);
            }
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public void reportActivityClosed(Activity activity, boolean sendClose, TelemetryAppComponent component) {
        if (activity != null) {
            // A null activity is ignored; the activity's own window serves as both the overlay key
            // and the tag source.
            sendCloseIfOverlay(activity, activity.getWindow(), new ActivityTarget(activity, component), sendClose);
        }
    }

    public void reportDialogClosed(DialogFragment dialogFragment) {
        if (dialogFragment != null) {
            // Any null link among the dialog, its owner activity and its window skips the close.
            final Dialog dialog = dialogFragment.getDialog();
            if (dialog != null) {
                final Activity activity = dialog.getOwnerActivity();
                if (activity != null) {
                    final Window window = dialog.getWindow();
                    if (window != null) {
                        sendCloseIfOverlay(activity, window, new DialogTarget(dialogFragment), true);
                    }
                }
            }
        }
    }

    public void reportFragmentClosed(Fragment fragment, TelemetryAppComponent component) {
        // Fragments have no overlay, so the close is sent directly; a null fragment throws here.
        if (fragment.getActivity() != null) {
            sendClose(new FragmentTarget(fragment, component));
        }
    }

    public final void sendClose(final EventTarget target) {
        if (!enabled.get()) {
            return;
        }
        try {
            sendWindowEvent("close", target);
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public final boolean removeOverlay(final Window window) {
        // The window manager is fetched first, so a null window throws before the map is touched.
        final WindowManager windowManager = window.getWindowManager();
        final View overlay = overlays.remove(window);
        final boolean removed = overlay != null;
        if (removed) {
            // A failure to detach the view is ignored; the map entry is already gone and true is
            // still returned.
            try {
                windowManager.removeViewImmediate(overlay);
            } catch (Exception e) {
            }
        }
        return removed;
    }

    public final void openOverlay(final Activity activity, final Window window, final EventTarget target, final boolean sendOpen) {
        // Same gate as sendIfEnabled: skipped when disabled, or in demo mode without the telemetry
        // feature.
        if (!enabled.get() || (getService().isDemoMode() && !getService().getFeatures().isTelemetryEnabled())) {
            return;
        }
        try {
            // The overlay is attached before "open" is sent; if attaching throws, no open is sent
            // and the error is reported.
            addTouchOverlay(activity, window, target);
            if (sendOpen) {
                sendWindowEvent("open", target);
            }
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public void reportActivityOpened(Activity activity, boolean shouldSendOpen, TelemetryAppComponent component) {
        // Throws on a null activity, unlike reportActivityClosed, which checks for null.
        openOverlay(activity, activity.getWindow(), new ActivityTarget(activity, component), shouldSendOpen);
    }

    public void reportDialogOpened(DialogFragment dialogFragment) {
        // Dialogs send "open" every time they get this far; a missing dialog, owner activity or
        // window skips both the overlay and the event.
        final Dialog dialog = dialogFragment.getDialog();
        if (dialog != null) {
            final Activity activity = dialog.getOwnerActivity();
            if (activity != null) {
                final Window window = dialog.getWindow();
                if (window != null) {
                    openOverlay(activity, window, new DialogTarget(dialogFragment), true);
                }
            }
        }
    }

    public void reportFragmentOpened(Fragment fragment, TelemetryAppComponent component) {
        // Only an "open" window event is sent, and no overlay is attached for fragments.
        sendOpen(new FragmentTarget(fragment, component));
    }

    public final void sendOpen(final EventTarget target) {
        if (!enabled.get() || (getService().isDemoMode() && !getService().getFeatures().isTelemetryEnabled())) {
            return;
        }
        try {
            sendWindowEvent("open", target);
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public final void addTouchOverlay(final Activity activity, final Window window, final EventTarget target) {
        // Every touch the overlay receives is sent as a click event, and returning true consumes
        // it in the overlay.
        final View.OnTouchListener onTouchListener = (v, e) -> {
            try {
                sendTouchEvent(activity, window, e, target);
            } catch (Exception ex) {
                reportException(ex);
            }
            return true;
        };
        final LinearLayout layout = new LinearLayout(activity);
        // A 1x1 view, pinned to the top-left by the gravity set below.
        layout.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        layout.setOnTouchListener(onTouchListener);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                // "prevents Window Manager from grabbing the event stream"
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        // "prevents Window Manager from focusing on our overlay window"
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        // also report touches outside the 1x1 overlay
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                // "this overlay window uses transparency"
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Added through the activity's window manager even for dialogs; the map is keyed by the
        // given window.
        // A second open on the same window first removes the earlier view.
        removeOverlay(window);
        // If addView throws, the map gets no entry because put comes after it, and openOverlay
        // then reports the exception.
        activity.getWindow().getWindowManager().addView(layout, params);
        overlays.put(window, layout);
    }

    public void sendWebAppEvent(final String form, final JSONObject webData) {
        // Nothing is sent when disabled or when there is no web payload.
        if (!enabled.get() || webData == null) {
            return;
        }
        try {
            String action = webData.optString("a");
            String caption = webData.optString("c");

            // The raw action name is translated before the emptiness check, so a mapping to an
            // empty name drops the event.
            action = EventNameMapper.mapEvent(action);

            if (CoreUtils.isEmpty(action) || CoreUtils.isEmpty(caption)) {
                return;
            }
            if (CoreUtils.isNotBlank(form)) {
                // For example, form "Portfolio" with caption "tab^sort" becomes
                // "Portfolio^tab^sort", which is split into three caption items that are then
                // symbol-encoded.
                caption = form + "^" + caption;
            }
            final List<String> split = new ArrayList<>(Arrays.asList(caption.split("\\^")));
            // The web payload itself is sent, with "a" and "c" overwritten; its "t" field supplies
            // the time, and the current time is used when it is missing.
            sendJsonEvent(webData, action, webData.optLong("t", System.currentTimeMillis()), split, null);
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public void logWebAppEvent(final String from, final String message) {
        if (!enabled.get()) {
            return;
        }
        try {
            // Builds {"l":"debug","m":message}; the caption is the single sender name.
            final JSONObject request = new JSONObject("{\"l\":\"debug\" }");
            request.put("m", message);
            sendJsonEvent(request,
                    "logging",
                    System.currentTimeMillis(),
                    new ArrayList<>(Arrays.asList(from)),
                    null);
        } catch (JSONException ex) {
            MessageUtils.logErrorWithCause("onWebAppLoggingEvent error: " + ex, ex);
        }
    }

    public void reset() {
        // A disabled manager leaves its queue, table and error flag untouched.
        if (!enabled.get()) {
            return;
        }
        // The table and counter are cleared together so new ids start at 1 against an empty table;
        // clearing errorReported lets the next error be sent.
        symbolIds.clear();
        pendingEvents.clear();
        nextSymbolId.set(1);
        errorReported.set(false);
        MessageUtils.logInfo("TelemetryManager reset");
    }

    public void sendConidexEvent(final String conid, final String secType) {
        if (!enabled.get() || (getService().isDemoMode() && !getService().getFeatures().isTelemetryEnabled())) {
            return;
        }
        try {
            final List<String> caption = new ArrayList<>();
            // A single caption item such as "123|ConidexSTK"; the "|" survives because
            // encodeSymbols replaces only commas, colons and carets.
            caption.add(conid + "|Conidex" + secType);
            sendEventWithList("c", caption, null);
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public void sendOpenEvent(final String component, final String event) {
        // An "open" event carrying the ComplianceAnnotation detail and no extra caption item.
        sendEventWithDetails("open", component, event, null);
    }

    public final void sendEventWithDetails(final String action, final String component, final String event, final String caption) {
        // Fixes compliance to true for every caller.
        sendAnnotatedEvent(action, component, event, caption, true);
    }

    public final void sendAnnotatedEvent(final String action, final String component, final String event, final String caption, final boolean compliance) {
        // An anonymous ArrayList subclass whose initializer adds component and then event; an
        // optional caption becomes a third item.
        final List<String> captionList = new ArrayList<String>() {
            {
                add(component);
                add(event);
            }
        };
        if (caption != null) {
            captionList.add(caption);
        }
        // details is null for non-compliance events, so no "f" field is sent.
        final List<String> details = compliance ?
                Collections.singletonList("ComplianceAnnotation") : null;
        sendIfEnabled(action, captionList, details);
    }

    public void sendFaqOpened(String source) {
        sendAnnotatedEvent("open", "FAQManager", source, null, false);
    }

    public void sendLearnMore(String component, String event) {
        sendEventWithDetails("c", component, event, "LearnMore");
    }

    public void sendOkClicked(String component, String event) {
        sendEventWithDetails("c", component, event, "OK");
    }

    public final void sendSafe(final String action, final List<String> details) {
        if (!enabled.get()) {
            return;
        }
        try {
            // A null list here becomes a null caption, so the request has no "c".
            sendEvent(action, details);
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public final void sendEvent(final String action, final List<String> details) throws JSONException {
        // The list passed as details is forwarded as the caption, and the details argument is
        // null, so no "f" field is produced.
        sendEventWithList(action, details, null);
    }

    public final void sendEventWithList(final String action, final List<String> caption, final List<String> details) throws JSONException {
        // No request body and no time: buildAndSend creates a fresh JSON object and the queue
        // entry gets a null time.
        sendJsonEvent(null, action, null, caption, details);
    }

    public final void sendJsonEvent(final JSONObject request, final String action, final Long time, final List<String> caption, final List<String> details) throws JSONException {
        buildAndSend(request, action, time, caption, details, null);
    }

    public final void buildAndSend(final JSONObject request, final String action, final Long time, final List<String> caption, final List<String> details, final ContractSelectedParcelable info) throws JSONException {
        // A given request is filled in place; only a null request gets a new object.
        final JSONObject newRequest = request == null ? new JSONObject() : request;
        newRequest.put("a", action);  // action
        // Passthrough actions keep the first caption item unchanged and ignore the rest, while
        // others are encoded; action "c" with ["Home","Buy"] on a fresh table gives
        // c="1:Home^2:Buy".
        final String symbols = passthroughEvents.contains(action)
                ? caption.get(0)
                : encodeSymbols(caption);
        // A blank result, such as one from a null or empty caption, leaves "c" out.
        if (CoreUtils.isNotBlank(symbols)) {
            newRequest.put("c", symbols);  // caption
        }
        if (details != null) {
            // For "error", the first caption item is used in place of the details; otherwise the
            // details are joined with carets, so ["PostTrade"] gives "PostTrade".
            final String detailsSpaced = CoreUtils.stringsEqual(action, "error") ? caption.get(0) : joinWithCaret(details);
            if (CoreUtils.isNotBlank(detailsSpaced)) {
                newRequest.put("f", detailsSpaced);  // details
            }
        }
        if (info != null) {
            // Optional contract info from a window target adds the conid, type and symbol of its
            // quote under "i".
            final JSONObject i = new JSONObject();
            i.put("conid", info.getQuote().getContract().getConId());
            i.put("type", info.getQuote().getType());
            i.put("symbol", info.getQuote().getSymbol());
            newRequest.put("i", i);
        }
        // The action doubles as the queue entry's source.
        enqueueOrSend(action, time, newRequest);
    }

    public void sendWebSocketError(
            final String endPoint,
            final String status,
            final String error) {

        if (!enabled.get()) {
            return;
        }
        try {
            JSONObject request = new JSONObject();
            // success=false marks this as an error report, and responseCode is added only when a
            // status is known.
            request.put("success", false);
            request.put("endPoint", endPoint);
            if (status != null) {
                request.put("responseCode", status);
            }
            // Missing error text is replaced by a fixed message.
            request.put("errorMessage", error == null
                    ? "No response was received - probably no http connection is established"
                    : error);
            // Device info is added before nesting, so it ends up inside "i".
            TelemetryManager.putDeviceInfo(request, true);
            JSONObject i = new JSONObject();
            // The server sees {"i":{...}} plus the fields buildAndSend adds at the top level; the
            // passthrough action keeps "web.socket" unencoded.
            i.put("i", request);
            buildAndSend(i,
                "services_web_socket_telemetry",
                    null,
                    Collections.singletonList("web.socket"),
                    null,
                    null
            );
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public void sendReferAFriend(String versionNumber, String accountId) {
        // The keys and values travel as details of a miscReport that includes version info.
        sendMiscReport("ReferAFriend", true,
                new FilledPair("referrer_agreement_version", versionNumber),
                new FilledPair("acctId", accountId));
    }

    public final void sendToServer(final TimestampedRequest event) {
        // When the telemetry feature is off, the event is dropped rather than re-queued, which
        // also applies to events already polled off the queue by flushQueue.
        if (getService().getFeatures().isTelemetryEnabled()) {
            // Each request gets its own handler, which checks the server's reply to this event.
            getService().submitRequest(event, new ServerResponseHandler(event));
        }
    }

    public final void sendMiscReport(final String miscType, final boolean withVersion, final FilledPair... root) {
        if (!enabled.get() || (getService().isDemoMode() && !getService().getFeatures().isTelemetryEnabled())) {
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("type",miscType);
            if (withVersion) {
                // TelemetryManager.putVersion adds the version fields at the top level of the
                // payload.
                TelemetryManager.putVersion(payload);
            }
            JSONObject details = new JSONObject();
            // Each pair is read as a MarginPair; its key must be a String or the cast throws, and
            // a repeated key keeps the last value.
            for (final MarginPair pair : root) {
                details.put((String) pair.getKey(), pair.getValue());
            }
            payload.put("details", details);
            // No caption, details or time: the body goes out with "a"="miscReport" added and no
            // "c".
            sendJsonEvent(payload, "miscReport", null, null, null);
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public void openLocalTool(String localToolName) {
        try {
            final List<String> caption = new ArrayList<>();
            caption.add("OpenLocalTool");
            caption.add(localToolName);
            // The list given to sendEvent becomes the caption, so OpenLocalTool and the tool name
            // are symbol-encoded under the action "open".
            sendEvent("open", caption);
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public final void sendWindowEvent(final String action, final EventTarget target) throws JSONException {
        // A missing tag means no details, and therefore no "f" field.
        final String windowTag = target.getWindowTag();
        final List<String> details = (windowTag == null) ? null : Collections.singletonList(windowTag);
        // The caption is the target's screen name alone, and the target's optional contract info
        // fills "i".
        buildAndSend(null,
                action,
                null,
                Collections.singletonList(target.getScreenName()),
                details,
                target.getSourceOptionalInfo());
    }

    public void sendViewEvent(final Activity activity, final View view, final String caption) {
        if (!enabled.get() || (getService().isDemoMode() && !getService().getFeatures().isTelemetryEnabled())) {
            return;
        }
        try {
            // The caption argument is sent as the single "f" detail, while "c" is the activity
            // name followed by the collected view path.
            final String activityName = ViewHierarchyUtils.getClassName(activity);
            final List<String> details = Collections.singletonList(caption);
            final List<String> path = new ArrayList<>();
            path.add(activityName);
            path.addAll(ViewHierarchyUtils.collectViewPath(activity, null, view, details));
            sendEventWithList("open", path, details);
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public final void flushQueue() {
        if (pendingEvents.isEmpty()) {
            return;
        }
        // Each event is taken off the queue before it is sent.
        TimestampedRequest req;
        // Events added while the loop runs are sent too, since the loop stops only when poll finds
        // the queue empty.
        while ((req = pendingEvents.poll()) != null) {
            sendToServer(req);
        }
    }

    public void sendPostTradeEvent(final Activity activity, final boolean postTradeEnabled) {
        if (!enabled.get() || (getService().isDemoMode() && !getService().getFeatures().isTelemetryEnabled())) {
            return;
        }
        try {
            // A click whose caption is the activity name plus EnablePostTrade or DisablePostTrade,
            // with the detail PostTrade.
            final List<String> details = Collections.singletonList("PostTrade");
            final List<String> caption = new ArrayList<>();
            final String activityName = ViewHierarchyUtils.getClassName(activity);
            caption.add(activityName);
            caption.add(postTradeEnabled ? "EnablePostTrade" : "DisablePostTrade");
            sendEventWithList("c", caption, details);
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public void sendRecurringTransactions() {
        // The stored flag makes this a one-time event; it is set only after the send call returns
        // without throwing, so a failure lets a later call try again.
        if (getPersistentStorage().isRecurringTransactions()) {
            return;
        }
        try {
            final List<String> details = Collections.singletonList("RECURRING_TRANSACTIONS");
            final List<String> caption = new ArrayList<>();
            caption.add("Recurring.Transactions");
            sendEventWithList("open", caption, details);
            getPersistentStorage().setRecurringTransactions(true);
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public void sendRecurringInvestment() {
        // Same one-time pattern as sendRecurringTransactions, using its own stored flag.
        if (getPersistentStorage().isRecurringInvestment()) {
            return;
        }
        try {
            final List<String> details = Collections.singletonList("RECURRING_INVESTMENT");
            final List<String> caption = new ArrayList<>();
            caption.add("Recurring.AccountManagement");
            sendEventWithList("open", caption, details);
            getPersistentStorage().setRecurringInvestment(true);
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public void onDeeplinkOpened(String url) {
        // The URL is a single caption item and is symbol-encoded, so any commas, colons and carets
        // in it become spaces.
        sendIfEnabled("deeplinkURLOpened", Collections.singletonList(url), null);
    }

    public void sendTradePushEvent(final String disclaimer) {
        try {
            // Builds the body {"i":{"disclaimer":...}} and attaches the current time; the caption
            // item is encoded as a symbol.
            JSONObject request = new JSONObject();
            JSONObject i = new JSONObject();
            i.put("disclaimer", disclaimer);
            request.put("i", i);
            sendJsonEvent(request,
                    "TRADE_PUSH_ENABLED",
                    System.currentTimeMillis(),
                    Collections.singletonList("trade.push.disclaimer"),
                    null);
        } catch (JSONException ex) {
            MessageUtils.logErrorWithCause("sendTradePushEvent error: " + ex, ex);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
        MessageUtils.logInfo("TelemetryManager m_enabled: " + this.enabled.get());
    }

    public void sendTradesScreenEvent(final JSONObject request) {
        if (!enabled.get()) {
            return;
        }
        try {
            // The caller's object is modified, because device info is added before it is nested
            // under "i".
            TelemetryManager.putDeviceInfo(request, true);
            final List<String> caption = Collections.singletonList("trades.main.screen");
            JSONObject i = new JSONObject();
            i.put("i", request);
            buildAndSend(i,
                    "trades2_telemetry",
                    null,
                    caption,
                    null,
                    null
            );
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public void sendTradingViewEvent(final TradingViewTelemetryHolder holder) {
        if (!enabled.get()) {
            return;
        }
        try {
            // Only fields carrying Gson's @Expose annotation are serialized, and the JSON string
            // is then reparsed into an org.json object.
            final String jsonHolder = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create()
                    .toJson(holder);
            JSONObject request = new JSONObject(jsonHolder);
            TelemetryManager.putDeviceInfo(request, true);
            JSONObject i = new JSONObject();
            i.put("i", request);
            // The holder supplies both the action and the single caption item.
            buildAndSend(i,
                    holder.getAction(),
                    null,
                    Collections.singletonList(holder.getComponent()),
                    null,
                    null
            );
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    public void enqueueOrSend(final String action, final Long time, final JSONObject request) {
        // Deferring enqueueEvent means the session check and the queueing both happen on the
        // task's thread.
        final Runnable command = () -> enqueueEvent(action, request, time);
        // Logout runs inline, so it is queued or sent before the caller continues.
        if (CoreUtils.stringsEqual(action, "logout")) {
            command.run();
        } else {
            TelemetryManager.submitTask(command);
        }
    }

    public void sendWebSocketMessage(final String endPoint,
                              final String stompMsgType,
                              final String stompMsgTarget) {
        if (!enabled.get()) {
            return;
        }
        try {
            JSONObject request = new JSONObject();
            // success=true marks a normal message; a blank endPoint or target is left out, while
            // stompMsgType is always added.
            request.put("success", true);
            if (CoreUtils.isNotBlank(endPoint)) {
                request.put("endPoint", endPoint);
            }
            request.put("stompMsgType", stompMsgType);
            if (CoreUtils.isNotBlank(stompMsgTarget)) {
                request.put("stompMsgTarget", stompMsgTarget);
            }
            TelemetryManager.putDeviceInfo(request, true);
            JSONObject i = new JSONObject();
            i.put("i", request);
            buildAndSend(i,
                "services_web_socket_telemetry",
                    null,
                    Collections.singletonList("web.socket"),
                    null,
                    null
            );
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    /**
     * Per-event reply handler created by sendToServer; any non-OK or unreadable reply goes to
     * reportError, so only the first one before a reset is reported.
     */
    public class ServerResponseHandler extends ApiRequest implements ResponseCallback {

        public final TimestampedRequest event;

        public ServerResponseHandler(final TimestampedRequest event) {
            this.event = event;
        }

        @Override
        public void failWithMessage(final String message) {
            reportError(message);
        }

        @Override
        public void dispatch(final ActionContext context) {
            try {
                // The response payload field must parse as JSON with "ok" equal to 1; a missing
                // "ok" reads as 0 and counts as a failure.
                JSONObject jsonBody = new JSONObject(context.getField(FieldTags.RESPONSE_PAYLOAD.getName()));
                if (jsonBody.optInt("ok") != 1) {
                    failWithMessage("server Not OK with payload: " + event.getBody());
                }
            } catch (Exception ex) {
                // Any exception, such as a payload that is not JSON, is reported together with the
                // whole response context.
                failWithMessage("cannot handle server response: " + context.toString());
            }
        }
    }
}
