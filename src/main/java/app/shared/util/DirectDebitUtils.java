/*
 * Gathers static helpers for the direct-debit flow. They cover feature and availability checks,
 * packing a transaction (request id, type, account id) into and out of maps and Bundles, routing
 * an activity to the direct-debit screen, and analytics reporting. A transaction read by
 * transactionFromMap or getTransactionData is passed to openDirectDebits or handleDeepLink. Those
 * methods then update the current direct-debit activity, open a screen, show a review notification
 * sheet or show an unavailable message. putTransactionData and getTransactionData share the
 * DD_TRANSACTION_DATA key and the array order request id, type, account id, so the two must change
 * together.
 */
package app.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import control.AllowedFeatures;
import control.Control;

import lorvavia.LorvaViaPlatformAccessor;

import app.compat.AndroidResources;
import app.config.ActivityNavigator;
import app.config.AppServices;
import app.lorvavia.LorvaViaModel;
import app.lorvavia.RecoveryGate;
import res.StringIds2;
import text.CoreUtils;
import text.Logger;
import utils.ConditionsSubscription;
import utils.FeaturesHelper;
import utils.PhoneUtil;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.activity.base.AsyncUiHost;
import app.alvonor.lorvavia.DirectDebitNotificationBottomSheetDialogFragment;
import app.alvonor.lorvavia.DirectDebitNotificationType;
import shared.app.Analytics;
import sab.gt.shared.orderstrades.OrdersTradesPageType;
import sab.gt.shared.orderstrades.OrdersTradesUtils;
import app.shared.persistent.AppConfig;

public abstract class DirectDebitUtils {
    /**
     * Tag compared by isNotNotificationFragment: a bottom sheet carrying this tag is kept open by
     * dismissNotificationSheets while every other bottom sheet is dismissed.
     */
    private static final String NOTIFICATION_SHEET_TAG = "DirectDebitNotificationBottomSheetDialogFragment";
    /**
     * Host plus path that getEntryPoint requires for app-scheme URIs, and also the type value
     * written into the callback JSON by composeCallbackMessage.
     */
    private static final String LORVAVIA = "lorvavia/dd";
    /**
     * Bundle key under which putTransactionData stores the three-string array and from which
     * getTransactionData reads it back.
     */
    private static final String DD_TRANSACTION_DATA = "dd_transaction_data";
    /**
     * Keys looked up in the extra-data map by transactionFromMap; REQUEST_ID and TYPE also name
     * fields of the JSON built by composeCallbackMessage.
     */
    private static final String REQUEST_ID = "request_id";
    private static final String ACCOUNT = "account";
    private static final String TYPE = "type";

    /**
     * Support rests only on the standard-build check; isDdEnabled adds the runtime feature flag on
     * top of it.
     */
    public static boolean isDdSupported() {
        return AllowedFeatures.isStandardBuild();
    }

    /**
     * Short-circuits, so the feature flag is not consulted when the build does not support direct
     * debit.
     */
    public static boolean isDdEnabled() {
        return isDdSupported() && FeaturesHelper.instance().isDirectDebitEnabled();
    }

    /**
     * Three-slot holder whose slots are, in order, request id, type and account id; the
     * constructor argument order (requestId, type, accountId) must stay in step with the slot each
     * getter reads.
     */
    public static class DirectDebitTransaction extends ConditionsSubscription {
        public DirectDebitTransaction(String requestId, String type, String accountId) {
            super(requestId, type, accountId);
        }

        /**
         * Each getter casts its slot to String and passes it through requireNonNull, so a null
         * slot throws NullPointerException rather than returning null.
         */
        @NonNull
        public String getAccountId() {
            return Objects.requireNonNull((String) super.third());
        }

        @NonNull
        public String getRequestId() {
            return Objects.requireNonNull((String) super.first());
        }

        @NonNull
        public String getType() {
            return Objects.requireNonNull((String) super.second());
        }
    }

    /**
     * Returns null for a null map or when any of the three values is missing or empty, so a
     * partial map never yields a transaction; a non-String value under one of the keys throws
     * ClassCastException at its cast.
     */
    public static DirectDebitTransaction transactionFromMap(final Map extraData) {
        if (extraData == null) {
            return null;
        }

        final String requestId = (String)extraData.get(REQUEST_ID);
        final String accountId = (String)extraData.get(ACCOUNT);
        final String type = (String)extraData.get(TYPE);

        // For example request_id "r1", account "" and type "t" fail the account check and give
        // null.
        if (!(CoreUtils.isNotEmpty(requestId) && CoreUtils.isNotEmpty(accountId) && CoreUtils.isNotEmpty(type))) {
            return null;
        }

        return new DirectDebitTransaction(requestId, type, accountId);
    }

    /**
     * Builds a new platform accessor from the environment context on each call and lets
     * AllowedFeatures decide, passing in the debug-mode flag.
     */
    public static boolean isDdAvailable() {
        final LorvaViaPlatformAccessor impl = new LorvaViaPlatformAccessor(AppServices.environment().context());
        return AllowedFeatures.isLorvaViaDirectDebitAllowed(LorvaViaModel.isDebugMode(), impl);
    }

    /**
     * Returns null for a null Bundle, for a missing entry, and for an array whose length is not
     * exactly three.
     */
    @Nullable
    public static DirectDebitTransaction getTransactionData(final Bundle args) {
        if (args == null) {
            return null;
        }
        // Stored as its three values (request id, type, account id): the transaction type is a
        // plain triple, not Serializable.
        final String[] values = args.getStringArray(DD_TRANSACTION_DATA);
        return values != null && values.length == 3 ? new DirectDebitTransaction(values[0], values[1], values[2]) : null;
    }

    /**
     * Also the fallback display used by showDdUnavailableSnackbar when no Snackbar view is
     * available.
     */
    public static void showToast(final Context ctx, final String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Dismisses every BottomSheetDialogFragment attached to this manager except one tagged
     * NOTIFICATION_SHEET_TAG; handleDeepLink calls this before showing its review sheet.
     */
    public static void dismissNotificationSheets(final FragmentManager fm) {
        fm.getFragments()
            .stream()
            .filter(DirectDebitUtils::isBottomSheetFragment)
            .filter(DirectDebitUtils::isNotNotificationFragment)
            .forEach(DirectDebitUtils::dismissFragment);
    }

    public static boolean isBottomSheetFragment(final Fragment fragment) {
        return fragment instanceof BottomSheetDialogFragment;
    }

    public static boolean isNotNotificationFragment(final Fragment fragment) {
        return !NOTIFICATION_SHEET_TAG.equals(fragment.getTag());
    }

    /**
     * Relies on isBottomSheetFragment having filtered first; called with any other fragment it
     * throws ClassCastException.
     */
    public static void dismissFragment(final Fragment fragment) {
        ((BottomSheetDialogFragment)fragment).dismiss();
    }

    public static void openDdSettings(final View v) {
        // The key app's own screen (its landing screen) sets it up; not while a pending key recovery
        // blocks it (RecoveryGate).
        if (!RecoveryGate.isRecoveryBlocked()) {
            // Starts the landing screen from the clicked view's context, which lets this method
            // serve directly as the Snackbar action listener.
            v.getContext().startActivity(new Intent(v.getContext(), AppServices.navigator().lorvaViaLandingClass()));
        }
    }

    /**
     * A null transaction gives an empty Bundle, which getTransactionData then reads back as null.
     */
    public static Bundle transactionBundle(DirectDebitTransaction tx) {
        return putTransactionData(new Bundle(), tx);
    }

    /**
     * Writes the values as request id, type, account id, matching the constructor order
     * getTransactionData uses; returns the same Bundle, unchanged when tx is null.
     */
    public static Bundle putTransactionData(Bundle bundle, @Nullable DirectDebitTransaction tx) {
        if (tx != null) {
            bundle.putStringArray(DD_TRANSACTION_DATA, new String[] {tx.getRequestId(), tx.getType(), tx.getAccountId()});
        }
        return bundle;
    }

    /**
     * Without a transaction, an activity already on the direct-debit screen has its data cleared
     * and pages refreshed, a logged-in user gets the orders/trades screen on its direct-debits
     * page, and otherwise the cash-out screen starts. With a transaction, the current direct-debit
     * activity takes it directly, else a new one is started for a result.
     */
    public static void openDirectDebits(Activity activity, DirectDebitTransaction tx) {
        final boolean hasActiveSession = Control.getInstance().isLoggedIn();
        final ActivityNavigator nav = AppServices.getActivityNavigator();

        if (tx == null) {
            if (nav.isDirectDebitActivity(activity)) {
                nav.handleTransData(activity, null);
                invalidateLorvaviaPages();
            }
            else if (hasActiveSession) {
                final OrdersTradesUtils.ScreenOpenResult result = OrdersTradesUtils.openScreen(
                    activity,
                    OrdersTradesPageType.DIRECT_DEBITS,
                    false);
                // The lorvavia pages are refreshed only when the screen opened or was reconfigured as
                // a leaf; other results leave them as they were.
                if (result == OrdersTradesUtils.ScreenOpenResult.OPENED_AS_LEAF ||
                    result == OrdersTradesUtils.ScreenOpenResult.LEAF_RECONFIGURED) {
                    invalidateLorvaviaPages();
                }
            }
            else {
                // No session and no transaction: the cash-out screen is started as a plain
                // activity, with no result expected.
                final Intent intent = nav.createCashoutIntent(activity);
                activity.startActivity(intent);
            }
        }
        else {
            if (nav.isDirectDebitActivity(activity)) {
                nav.handleTransData(activity, tx);
            }
            else {
                final Intent intent = nav.createDirectDebitIntent(activity, tx);
                // The outcome returns to this activity's onActivityResult under
                // RequestCodes.DIRECT_DEBIT.
                activity.startActivityForResult(intent, RequestCodes.DIRECT_DEBIT);
            }
        }
    }

    /**
     * Sends the INVALIDATE_LORVAVIA_PAGES action without extras through LocalBroadcastManager on
     * the application context, so only receivers registered in this process for that action get
     * it.
     */
    public static void invalidateLorvaviaPages() {
        final Intent intent = new Intent("INVALIDATE_LORVAVIA_PAGES");
        final Context ctx = AppServices.environment().context().getApplicationContext();
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Host plus path must equal "lorvavia/dd" for an app-scheme URI; other URIs only match on the
     * "/ibkr/lorvavia/dd" path and count as DEEP_LINK. Returns null otherwise.
     */
    public static AppFuncEntryPoints getEntryPoint(final Uri uri) {
        if (uri != null) {
            // For example an app-scheme URI with host "lorvavia" and path "/dd" joins to
            // "lorvavia/dd" and is handed to AppFuncEntryPoints to pick the entry point; a null
            // path would give "lorvavianull" and fail.
            if (PhoneUtil.isAppScheme(uri.getScheme()) && LORVAVIA.equals(uri.getHost() + uri.getPath())) {
                return AppFuncEntryPoints.getEntryPoint(uri);
            }
            // Checked only when the app-scheme test fails; the path must match exactly, so a
            // trailing slash or extra segment is not a deep link.
            if ("/ibkr/lorvavia/dd".equals(uri.getPath())) {
                return AppFuncEntryPoints.DEEP_LINK;
            }
        }
        return null;
    }

    /**
     * Always logs "true"; unlike reportDdApproved and reportDdDenied the value is not a parameter.
     */
    public static void reportDdEnabled() {
        Analytics.logEvent(Analytics.Event.DD_ENABLED, Boolean.toString(true));
    }

    /**
     * Maps the URI's entry point to an event: deep link, web app, and push message or notification
     * (both DD_PUSH). A null or unmatched URI, or any other entry point, leaves the event null and
     * is logged as an error instead.
     */
    public static void reportEntryPoint(final Uri uri, final Logger logger) {
        final AppFuncEntryPoints entryPoint = getEntryPoint(uri);
        Analytics.Event event = null;

        if (entryPoint != null)
            switch (entryPoint) {
                case DEEP_LINK:
                    event = Analytics.Event.DD_LINK;
                    break;

                case WEBAPP:
                    event = Analytics.Event.DD_WEBAPP;
                    break;

                case PUSH_MSG:
                case NOTIFICATION:
                    event = Analytics.Event.DD_PUSH;
                    break;
            }

        if (event != null) {
            Analytics.logEvent(event, Boolean.toString(true));
        }
        else {
            logger.err(String.format(".DirectDebitUtils.reportEntryPoint: can't report event. URI = %s]", uri));
        }
    }

    /**
     * The flag is logged in string form, "true" or "false".
     */
    public static void reportDdApproved(final boolean lorvavia) {
        Analytics.logEvent(Analytics.Event.DD_APPROVED, Boolean.toString(lorvavia));
    }

    public static void reportDdDenied(final boolean lorvavia) {
        Analytics.logEvent(Analytics.Event.DD_DENIED, Boolean.toString(lorvavia));
    }

    /**
     * With a null or empty tag the result is just {"action":"refresh"}. For tag "abc" the data
     * object holds request_id "abc" and type "lorvavia/dd". On JSONException the plain refresh
     * message is returned after logging.
     */
    public static String composeCallbackMessage(final String tag, Logger logger) {
        String message = "{\"action\":\"refresh\"}";

        if (!CoreUtils.isNotEmpty(tag))
            return message;

        try {
            final JSONObject data = new JSONObject();
            data.put(REQUEST_ID, tag);
            data.put(TYPE, LORVAVIA);

            final JSONObject json = new JSONObject();
            json.put("action", "refresh");
            json.put("data", data);

            // JSONObject escapes "/" as "\/", so the type "lorvavia/dd" would read "lorvavia\/dd"; this
            // undoes that.
            message = json.toString().replace("\\/", "/");
        }
        catch (JSONException ex) {
            logger.err("DirectDebitUtils.composeCallBackMessageForWebApp can't create JSON Object", ex);
        }

        return message;
    }

    /**
     * Chooses the text by whether the key API is enabled: the plain not-available message, or a
     * requires-key-app message whose Snackbar action opens the key app screen through
     * openDdSettings. If the activity is not an AsyncUiHost or gives no Snackbar view, the same
     * text is shown as a long Toast.
     */
    public static void showDdUnavailableSnackbar(final Activity activity, final Logger logger) {
        final boolean keyApiEnabled = LorvaViaModel.isKeyApiEnabled();
        final String text = keyApiEnabled
            ? AndroidResources.getString(StringIds2.dd_not_available)
            : AndroidResources.getStringWithArgs(StringIds2.dd_requires_key_app, "${keyApp}");
        boolean fallbackToast = false;

        try {
            // A failed cast here means the activity cannot host a Snackbar; it is caught below and
            // sends the text to the Toast fallback.
            final AsyncUiHost host = (AsyncUiHost)activity;
            final ViewGroup snackBarView = host.snackBarView();

            if (snackBarView != null) {
                final Snackbar snackbar = Snackbar.make(snackBarView, text, Snackbar.LENGTH_LONG);
                if (!keyApiEnabled) {
                    snackbar.setAction(
                        AndroidResources.getStringWithArgs(StringIds2.open_key_app, "${keyApp}"),
                        DirectDebitUtils::openDdSettings
                    );
                }
                snackbar.show();
            }
            else {
                fallbackToast = true;
                logger.err("DirectDebitUtils.showDdNotAvailableSnackbar(...) - Activity doesn't provide View for Snackbar. Falling back to Toast.");
            }
        }
        catch (ClassCastException ex) {
            fallbackToast = true;
            logger.err("DirectDebitUtils.showDdNotAvailableSnackbar(...) - Activity doesn't provide View for Snackbar. Falling back to Toast.");
        }

        if (fallbackToast) {
            showToast(activity, text);
        }
    }

    /**
     * Returns true when the link was dealt with here: direct debit is unavailable and the
     * unavailable message was shown, or the URI is a push-message entry on a FragmentActivity and
     * the review sheet was shown. Returns false when direct debit is available but either
     * condition fails, leaving the URI to the caller.
     */
    public static boolean handleDeepLink(final Activity activity, final Uri uri, final DirectDebitTransaction tx, final Logger logger) {
        if (isDdAvailable()) {
            if (getEntryPoint(uri) == AppFuncEntryPoints.PUSH_MSG && activity instanceof FragmentActivity) {
                final FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                // Closes the other bottom sheets before the review sheet is shown; a sheet already
                // tagged NOTIFICATION_SHEET_TAG stays open.
                dismissNotificationSheets(fm);

                // A null tx gives an empty args Bundle, so the sheet gets no transaction data.
                final Bundle args = transactionBundle(tx);
                DirectDebitNotificationBottomSheetDialogFragment.show(
                    fm,
                    DirectDebitNotificationType.REVIEW_DIRECT_DEBITS,
                    args
                );
                return true;
            }
            return false;
        }
        else {
            showDdUnavailableSnackbar(activity, logger);
        }

        return true;
    }
}
