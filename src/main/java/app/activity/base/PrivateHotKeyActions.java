/*
 * Debug hot key actions that change global CQE, storage, parser and connection state for testing,
 * each reporting its effect in a toast. The static ActionHandler fields expose the methods as
 * method references for a debug menu. Some actions flip or cycle static flags; others clear
 * timestamps in UserPersistentStorage, which works only when an instance exists. Two inner classes
 * supply more involved behaviour: a text dialog that overrides the CQE link URL, and a dispatcher
 * message filter that replaces one response with a canned error and then removes itself.
 */
package app.activity.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.compat.AndroidResources;
import control.Control;
import app.dialogs.HtmlMessageDialog;
import app.misc.Dispatcher;
import app.net.CqeCacheManager;
import app.net.CqeManager;
import app.net.ServiceResponse;
import sab.gt.app.R;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import ssoserver.RestWebAppSsoParamsMgr;
import fix.tag.FieldTags;
import fix.message.ActionContext;
import fix.message.OrderResponseBuilder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Actions behind the private debug hot keys.
 */
public abstract class PrivateHotKeyActions {

    public static DebugMenu.ActionHandler firstCounterAction = PrivateHotKeyActions::showFirstCounter;
    public static DebugMenu.ActionHandler resetLoginMessagesAction = PrivateHotKeyActions::resetLoginMessagesTime;
    public static DebugMenu.ActionHandler forcePendingTasksAction = PrivateHotKeyActions::forcePendingTasks;
    public static DebugMenu.ActionHandler overrideCqeLinkAction = PrivateHotKeyActions::overrideCqeLink;
    public static DebugMenu.ActionHandler toggleDoNotRetryParserAction = PrivateHotKeyActions::toggleDoNotRetryParser;
    public static DebugMenu.ActionHandler cycleUseMocksAction = PrivateHotKeyActions::cycleUseMocks;
    public static DebugMenu.ActionHandler liquidationExplanationAction = PrivateHotKeyActions::showLiquidationExplanation;
    public static DebugMenu.ActionHandler interceptSubmitAction = PrivateHotKeyActions::interceptOrderSubmit;
    public static DebugMenu.ActionHandler cqeCacheTimeAction = PrivateHotKeyActions::setCqeCacheTime;
    public static DebugMenu.ActionHandler resetPendingTasksTimeAction = PrivateHotKeyActions::resetPendingTasksTime;
    public static DebugMenu.ActionHandler toggleCqeInvalidateAction = PrivateHotKeyActions::toggleCqeInvalidateSimulation;

    public static void showFirstCounter(Activity activity) {
        // Cycles CqeManager.forceMessage and toasts its new state via toString.
        CqeManager.forceMessage.cycleState();
        Toast.makeText(activity, CqeManager.forceMessage.toString(),
                Toast.LENGTH_SHORT).show();
    }

    public static void resetLoginMessagesTime(Activity activity) {
        // getInstance can return null; the else branch's toast ties that to no user being logged
        // in.
        PersistentSettingsApi pst = UserPersistentStorage.getInstance();
        if (pst != null) {
            // -1L replaces the stored last-shown time, so the login messages count as not shown
            // recently.
            pst.setLastShownCqeLoginMessages(-1L);
            Toast.makeText(activity, "Last shown login messages time has been reset",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Private hot key was not applied. Please login before",
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static void toggleCqeInvalidateSimulation(Activity activity) {
        // Shared static flag that the SSO parameter code reads; flipping it switches the
        // invalidate simulation for web apps.
        AtomicBoolean flag =
            RestWebAppSsoParamsMgr.SSOTypeForWebApps.s_simulateR2CQEInvalidate;
        // Reads and writes the flag in two separate steps, then reports the new value as ON or
        // OFF.
        flag.set(!flag.get());
        Toast.makeText(
            activity, String.format("Webapp CQE Invalidate Simulation is %s", flag.get() ? "ON" : "OFF"),
            Toast.LENGTH_SHORT).show();
    }

    public static void forcePendingTasks(Activity activity) {
        // The toggle runs before the storage check, so it happens whether or not a user is logged
        // in.
        CqeManager.forceTasks.toggle();
        PersistentSettingsApi pst = UserPersistentStorage.getInstance();
        if (pst != null) {
            // Clearing the last success time with -1L lets the pending tasks request run again.
            pst.setLastSuccessCqePortalPendingTasks(-1L);
            Toast.makeText(activity, "Force response with 3 pending tasks: " + CqeManager.forceTasks,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Private hot key was not applied. Please login before",
                    Toast.LENGTH_SHORT).show();
        }

    }

    public static void overrideCqeLink(Activity activity) {
        // The dialog is prefilled with the current CqeManager.debugUrl, and the same activity
        // serves as the dialog context and the toast target.
        new CqeLinkOverrideDialog(activity, "Enter CQE link override URL",
                CqeManager.debugUrl, activity);
    }

    public static void toggleDoNotRetryParser(Activity activity) {
        // Toggles ServiceResponse.doNotRetryParser and toasts the resulting state.
        ServiceResponse.doNotRetryParser.toggle();
        Toast.makeText(activity, ServiceResponse.doNotRetryParser.toString(),
                Toast.LENGTH_SHORT).show();
    }

    public static void cycleUseMocks(Activity activity) {
        // Cycles CqeManager.useMocks to its next state and toasts it.
        CqeManager.useMocks.cycleState();
        Toast.makeText(activity, CqeManager.useMocks.toString(),
                Toast.LENGTH_SHORT).show();
    }

    public static void showLiquidationExplanation(Activity activity) {
        try {
            // Builds a sample response from inline JSON with no_resolution set and an HTML list as
            // text, so the explanation dialog can be shown without a server.
            ServiceResponse response = ServiceResponse.parse(
                    "{\"no_resolution\": true,"
                            + "\"text\": \"<ul><li><b>Trade Date</b></li><li>Trade Time</li></ul>\"}");

            HtmlMessageDialog.createSimple(activity,
                    AndroidResources.getString(R.string.LIQUIDATION_TRADE_DEFAULT_EXPLANATION),
                    response, null).show();
        } catch (JSONException e) {
            // A parse failure prints the stack trace and shows a toast instead of the dialog.
            e.printStackTrace();
            Toast.makeText(activity, "JSONException threw.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static void interceptOrderSubmit(Activity activity) {
        // Each press registers a new interceptor on the connection's dispatcher; every interceptor
        // removes itself after its first match.
        Control.getInstance().getConnection().getDispatcher().addMessageFilter(new OrderSubmitInterceptor(activity));
        Toast.makeText(activity, "Added interceptor to Order Entry submit response", Toast.LENGTH_SHORT).show();
    }

    public static void setCqeCacheTime(Activity activity) {
        // TimeUnit turns 30 seconds into 30000 ms for the static cache duration, which then
        // applies to every CqeCacheManager use.
        CqeCacheManager.cacheDuration = TimeUnit.SECONDS.toMillis(30);
        Toast.makeText(activity, "CQE service cache time was set into 30 sec",
                Toast.LENGTH_SHORT).show();
    }


    public static void resetPendingTasksTime(Activity activity) {
        PersistentSettingsApi pst = UserPersistentStorage.getInstance();
        if (pst != null) {
            // Same -1L reset as in forcePendingTasks, but without toggling forced tasks.
            pst.setLastSuccessCqePortalPendingTasks(-1L);
            Toast.makeText(activity, "Last success time for CQE service pending_portal_tasks was reset",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Private hot key was not applied. Please login before",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Text input dialog whose entered value replaces the global CQE debug URL.
     */
    private static class CqeLinkOverrideDialog extends DebugMenu.TextInputDialog {

        /**
         * Kept apart from the dialog context so the confirmation toast is shown on this activity.
         */
        private final Activity activity;

        CqeLinkOverrideDialog(Context context, String title, String preset, Activity toastActivity) {
            super(context, title, preset);
            activity = toastActivity;
        }

        @Override
        public void onTextEntered(String text) {
            // Sets a static field, so the override stays in effect for all later CQE responses
            // until it is changed.
            CqeManager.debugUrl = text;
            Toast.makeText(activity, text + " is overriding links in all CQE responses.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One-shot dispatcher filter that answers the first message named "d" with a canned error
     * response.
     */
    private static class OrderSubmitInterceptor implements Dispatcher.MessageFilter {

        private final Activity activity;

        OrderSubmitInterceptor(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Boolean filterMessage(String msgName, String destination, ActionContext context) {
            // Only the exact name "d" is intercepted; any other message name falls through and
            // returns null.
            if ("d".equals(msgName)) {
                // Removes itself before building the response, so only the first matching message
                // is intercepted.
                Control.getInstance().getConnection().getDispatcher().removeMessageFilter(this);
                OrderResponseBuilder response = context.getResponseBuilder();
                // Fills the response with error code order_cannot_be_created, order id 0 and a
                // funds error text, then hands the context back to the dispatcher for processing.
                response.putString(FieldTags.ERROR_CODE.getTag(), "order_cannot_be_created");
                response.putLong(FieldTags.ORDER_ID.getTag(), 0L);
                response.putString(FieldTags.ERROR_TEXT.getTag(), "There is not enough funds to place the order.");
                Control.getInstance().getConnection().getDispatcher().processMessage(context);
                // runOnUiThread lets the toast be shown whichever thread the dispatcher calls the
                // filter on.
                activity.runOnUiThread(() -> Toast.makeText(activity, "Order Entry submit response intercepted.", Toast.LENGTH_SHORT).show());
                // TRUE marks the message as handled by this filter.
                return Boolean.TRUE;
            }
            return null;
        }

    }
}
