/*
 * Controls the MTA alert screen through an MtaView and an MtaHost; a ConditionsPanel holds the
 * edited conditions. A contract picked in the selection screen comes back through
 * handleActivityResult, which hands it to the host and marks the custom section. processAlert,
 * also reached from the back key, copies the panel's conditions into the current alert and
 * compares the result with the saved copy. It then either dismisses, runs the host's check, or
 * shows dialog 108. Subclasses supply onAlertDismissed.
 */
package app.mta;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import alerts.AlertInfo;

import app.alerts.AlertsUtility;

import app.compat.AndroidResources;

import app.contract.state.ContractSelectedParcelable;

import app.contract2.SecType;

import control.Control;

import app.watchlist.QuotePersistentItem;

import res.StringIds2;
import res.ViewIds;

import app.trader.shared.options.OptionsUtils;
import app.shared.persistent.FeatureIntro;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;
import app.shared.util.SelectContractIntents;

import text.CoreUtils;

import utils.MessageUtils;

public abstract class MtaController {
    public final MtaView view;
    public final MtaHost host;
    public final InputMethodManager inputMethodManager;
    public final View rootView;
    public final ConditionsPanel alertHelper;
    public boolean forceShow;
    public Runnable pendingAction;

    public MtaController(MtaView view, MtaHost host) {
        this.view = view;
        this.host = host;
        this.alertHelper = new ConditionsPanel(view);

        rootView = view.requireViewById(ViewIds.mtaRoot);
        this.inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // A touch-down anywhere on the touch area hides the soft keyboard.
        view.requireViewById(ViewIds.mtaTouchArea).setOnTouchListener(this::hideKeyboardOnTouch);
    }

    public static void removeMtaDialog(Activity activity) {
        // Serves as the close action of the id 108 dialog in buildDialog, so the next
        // showDialog(108) builds that dialog anew.
        activity.removeDialog(108);
    }

    public void openSelectionScreen() {
        // Only BAG contracts are offered, in single selection. The result arrives in
        // handleActivityResult under SELECT_CONTRACT.
        Intent intent = SelectContractIntents.selectContractIntent(getActivity(), true,
                new String[]{SecType.BAG.getCode()},
                null, OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION);

        getActivity().startActivityForResult(intent, RequestCodes.SELECT_CONTRACT);
    }

    public void showCurrentAlert() {
        alertHelper.bindConditions(host.getCurrentAlert(), false);
    }


    public final void handleAlertInfo(ContractSelectedParcelable contractInfo) {
        QuotePersistentItem quoteItem = contractInfo.getQuoteItem();
        SecType secType = SecType.fromCode(quoteItem.getSecType());
        // Only a futures contract makes the host refresh its alert.
        if (SecType.FUTURES.equals(secType))
            host.refreshAlert();
    }

    public final Activity getActivity() {
        return view.getActivity();
    }

    public final boolean shouldShowAlert(AlertInfo alert) {
        // The checks run in order. An alert with no checked condition passes. In a custom app, an
        // alert without a value condition passes. Otherwise a non-blank message must be a valid
        // email, and an alert without a message needs notify.
        if (!alertHelper.isAnyChecked())
            return true;
        String emailValue = alert.getSendMessage();
        boolean isCustomApp = Control.getInstance().getCacheManager().isCustomApp();
        if (isCustomApp && !alert.hasValueCondition())
            return true;

        return CoreUtils.isNotBlank(emailValue) ? AlertsUtility.isValidEmail(emailValue) : alert.hasNotify();
    }

    public final boolean hideKeyboardOnTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        // Returning false leaves the touch unconsumed, so the views underneath still receive it.
        return false;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignored when the result is cancelled, the request code differs, or there are no extras
        // or no parsable contract.
        if (requestCode == RequestCodes.SELECT_CONTRACT && resultCode == Activity.RESULT_OK && data != null) {
            ContractSelectedParcelable contractInfo = null;
            if (data.getExtras() != null)
                contractInfo = ContractSelectedParcelable.fromIntent(data);
            if (contractInfo != null) {
                host.setResultInfo(contractInfo);
                alertHelper.checkCustom();
                handleAlertInfo(contractInfo);
            }
        }
    }

    public boolean processAlert(boolean withoutCheck, Runnable closeRunnable){
        // Both fields are overwritten on every call, so a later call replaces an earlier pending
        // action.
        forceShow = withoutCheck;
        pendingAction = closeRunnable;
        AlertInfo currentAlert = host.getCurrentAlert();
        // Without a loaded alert there is nothing to compare. The call reports done and dismisses
        // only when forced.
        if (currentAlert == null) {
            if (withoutCheck)
                onAlertDismissed();
            return true;
        }
        // The panel's conditions are copied in first, so the comparison below sees the user's
        // edits.
        alertHelper.collectConditions(currentAlert, false);

        AlertInfo savedAlert = host.getOrLoadAlert();
        // The else belongs to the inner if. An unchanged alert returns true either way, and it
        // dismisses first only when forced.
        if (AlertsUtility.alertsEqual(savedAlert, currentAlert))
            if (withoutCheck) {
                onAlertDismissed();
                return true;
            }
        else
            return true;

        // A valid alert goes through the host check with the pending action, which defaults to
        // onAlertDismissed. An invalid alert shows dialog 108. In both cases the call returns
        // false.
        if (shouldShowAlert(currentAlert)) {
            if (pendingAction == null)
                pendingAction = this::onAlertDismissed;
            host.checkThenRun(false, pendingAction);
        } else
            view.getActivity().showDialog(108);

        return false;
    }

    public abstract void onAlertDismissed();

    public Dialog buildDialog(int id, Activity activity){
        // Id 72 is built by the host. Id 108 is the invalid-alert message, worded differently for
        // custom apps. Any other id gets null.
        if (id == 72)
            return host.createDialog();

        if (id == 108) {
            String message = AndroidResources.getString(Control.getInstance().getCacheManager().isCustomApp()?
                    StringIds2.mtaInvalidAlertCustom:StringIds2.mtaInvalidAlert);
            return BaseUIUtil.createMessageDialog(activity, message, () -> removeMtaDialog(activity));
        }

        return null;
    }

    public void setAlert(AlertInfo info, boolean savedAlert) {
        alertHelper.bindConditions(info, savedAlert);
    }

    public void resetAlert() {
        alertHelper.prepare();
    }

    public boolean handleBack(int keyCode){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            forceShow = true;
            pendingAction = null;
            // Back is always consumed here, and processAlert decides whether onAlertDismissed
            // runs.
            processAlert(true, null);
            return true;
        }
        return false;
    }

    public void pauseAlert() {
        alertHelper.saveCustom();
    }

    public void resumeAlert() {
        rootView.requestFocus();
        FeatureIntro mta = FeatureIntro.MTA;
        // The MTA intro counts as seen once this screen resumes.
        if (!mta.isShown())
            mta.markShown();

        setAlert(host.getCurrentAlert(), false);
        alertHelper.restoreState(host);
    }

    public void saveState(Bundle outState){
        alertHelper.saveState(host);
        AlertInfo currentAlert = host.getCurrentAlert();
        // The panel's conditions are written into the current alert with the saved flag true.
        // Before the alert has loaded, only a warning is logged.
        if (currentAlert != null)
            alertHelper.collectConditions(currentAlert, true);
        else
            MessageUtils.logWarning("onSaveInstanceStateGuarded MTA alert not yet loaded");
    }
}
