/*
 * Loads one alert's details, keeps the latest copy and saves alert state changes for an alert
 * screen. Subclasses supply the layout, the details repository, the error text, the refresh step
 * and what happens when an alert loads. reloadAlert shows the secondary loader and sends a request
 * that reports back to the shared callback. On success the reply is merged into pendingAlert or
 * replaces it, and onAlertLoaded is posted to the UI thread; on failure the error is logged and
 * shown. changeAlertState passes an alert to alertManager, and on success onAlertSaved either
 * activates the alert or starts resultAction, which clears selection state and then finishes or
 * refreshes the screen before running an optional follow-up.
 */
package app.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import alerts.AlertCallback;
import alerts.AlertDetailsRequest;
import alerts.AlertInfo;
import alerts.AlertManager;
import alerts.ConditionType;
import alerts.OrderStatusUtil;

import app.compat.AndroidResources;
import app.config.AppServices;
import app.shared.activity.base.ActivityStateHost;
import app.shared.util.RequestCodes;

import res.LayoutIds;
import res.StringIds2;

import utils.MessageUtils;
import utils.StringHelper;

import java.util.Arrays;
import java.util.List;

public abstract class AlertActivityBase2 extends AlertController {
    /**
     * Every details request from reloadAlert uses this callback. Both of its normal paths hide the
     * secondary loader that reloadAlert showed.
     */
    public final AlertCallback callback = new AlertCallback() {
        @Override
        public void onSuccess() {
            AlertInfo orderRFQ = AlertActivityBase2.this.getAlertRepository().getAlertInfo();
            // A reply without an alert id is dropped before the loader is hidden, so the loader
            // stays visible and pendingAlert is unchanged.
            if (orderRFQ.getAlertId() == null) {
                return;
            }

            // The reply replaces pendingAlert when there is none yet or when merge returns false.
            // When merge returns true, the existing object is kept and is the one passed on.
            if (AlertActivityBase2.this.pendingAlert == null || !AlertActivityBase2.this.pendingAlert.merge(orderRFQ)) {
                AlertActivityBase2.this.pendingAlert = orderRFQ;
            }

            AlertActivityBase2.this.hideState(AlertActivityBase2.this.getSecondaryLoader());
            // The runnable reads pendingAlert when it runs, not when it is posted, so it sees any
            // later assignment made before then.
            AlertActivityBase2.this.runOnUi(new Runnable() {
                @Override
                public void run() {
                    AlertActivityBase2.this.onAlertLoaded(AlertActivityBase2.this.pendingAlert);
                }
            });
        }

        @Override
        public void onFailure() {
            // alertId is joined to "]" by string concatenation, so a null id is logged as "null]".
            String error = StringHelper.concat3("[alertId=", AlertActivityBase2.this.alertId + "]", AlertActivityBase2.this.getAlertRepository().getErrorText());
            MessageUtils.logError(error);
            AlertActivityBase2.this.hideState(AlertActivityBase2.this.getSecondaryLoader());
            AlertActivityBase2.this.getMessenger().showDefault("Details are not loaded: " + AlertActivityBase2.this.getAlertRepository().getErrorText());
        }
    };
    /**
     * Built from the host's picker state using the subclass layout id. showSaveError shows its
     * link dialog.
     */
    public final ActivityStateHost.PickerDialogState statusView;
    public OnFinishAction resultAction = new OnFinishAction();
    public ItemTypePicker editDialog = new ItemTypePicker();
    /**
     * selectedFlags and options are set together by applyLoadedState and cleared together by
     * clearState and by resultAction after a save.
     */
    public boolean[] selectedFlags;
    public List options;
    public AlertInfo loadedAlert;
    public Long alertId;
    /**
     * Holds the latest alert details, returned by getCurrentAlert. reloadAlert stops requesting
     * once this alert's status is cancelled.
     */
    public AlertInfo pendingAlert;
    public final AlertManager alertManager = new AlertManager();

    public AlertActivityBase2(ActivityStateHost host) {
        super(host);
        // getLayoutId is called from this constructor, before any subclass constructor body runs,
        // so it must not depend on subclass fields.
        this.statusView = this.getHost().new PickerDialogState(this.getLayoutId());
    }

    // Static accessors used by the nested classes
    public static AlertInfo pendingAlertOf(AlertActivityBase2 base) {
        return base.pendingAlert;
    }

    public static void setSelectedFlags(AlertActivityBase2 base, boolean[] flags) {
        base.selectedFlags = flags;
    }

    public static void setOptions(AlertActivityBase2 base, List options) {
        base.options = options;
    }

    public static void setPendingAlert(AlertActivityBase2 base, AlertInfo alert) {
        base.pendingAlert = alert;
    }

    public static void launchConditionEditor(AlertActivityBase2 base, ConditionType type, String name) {
        base.startConditionEditor(type, name);
    }

    public static Long alertIdOf(AlertActivityBase2 base) {
        return base.alertId;
    }

    /**
     * Does nothing when no activity is attached. Otherwise it sends the type code and the bind as
     * CONDITION_TYPE and LOGIC_BIND, which ConditionEditor.initialize reads when it gets no
     * condition parcel, and waits for the conditionAdd result.
     */
    public final void startConditionEditor(ConditionType type, String name) {
        if (this.getActivity() != null) {
            Intent intent = this.buildEditIntent();
            intent.putExtra("CONDITION_TYPE", type.getCode());
            intent.putExtra("LOGIC_BIND", name);
            this.startHostActivityForResult(intent, RequestCodes.conditionAdd);
        }

    }

    public Intent buildEditIntent() {
        return new Intent(this.getActivity(), AppServices.screens().conditionEditorClass());
    }

    public boolean[] getSelectedFlags() {
        return this.selectedFlags;
    }

    public void setAlertId(Long alertId) {
        this.alertId = alertId;
    }

    public List getOptions() {
        return this.options;
    }

    public abstract int getLayoutId();

    public abstract AlertDetailsRequest getAlertRepository();

    public abstract int getErrorMessageId();

    public abstract void refreshAfterSave();

    public AlertInfo getCurrentAlert() {
        return this.pendingAlert;
    }

    public void setCurrentAlert(AlertInfo details) {
        this.pendingAlert = details;
    }

    public void reloadAlert() {
        // A request needs an alert id. It is sent when no alert is loaded yet, but not when the
        // loaded alert's status is cancelled.
        if (this.alertId != null && (this.pendingAlert == null || !OrderStatusUtil.isCancelled(this.pendingAlert.getAlertStatus()))) {
            this.getSecondaryLoader().show();
            this.getAlertRepository().sendRequest(this.alertId, this.callback, true);
        }

    }

    public void clearState() {
        this.loadedAlert = null;
        this.selectedFlags = null;
        this.options = null;
    }

    public void cancelLoad() {
        this.getAlertRepository().send();
    }

    public AlertCallback getCallback() {
        return this.callback;
    }

    public abstract void onAlertLoaded(AlertInfo alert);

    /**
     * When settings allow only price conditions, the editor opens straight away for PRICE.
     * Otherwise the bind is stored in editDialog and its type picker is shown; the editor opens
     * after a type is picked.
     */
    public void onAddCondition(String bind) {
        if (AppServices.settings().isPriceConditionOnly()) {
            this.startConditionEditor(ConditionType.PRICE, bind);
        } else {
            this.editDialog.setTypeName(bind);
        }

    }

    /**
     * updateAlert, exit and onAfterSave are only carried through to onAlertSaved. On failure the
     * manager's error is logged and then shown by showSaveError.
     */
    public void changeAlertState(boolean active, AlertInfo alertInfo, final boolean updateAlert, final Boolean exit, final Runnable onAfterSave) {
        this.alertManager.changeAlert(active, alertInfo, new AlertCallback() {
            @Override
            public void onSuccess() {
                AlertActivityBase2.this.onAlertSaved(updateAlert, exit, onAfterSave);
            }

            @Override
            public void onFailure() {
                MessageUtils.logError(StringHelper.concat2("Alert change failed:", alertManager.getErrorText()));
                AlertActivityBase2.this.showSaveError();
            }
        });
    }

    public void onAlertSaved(boolean updateAlert, Boolean exit, Runnable onAfterSave) {
        if (MessageUtils.hasExtLog()) {
            MessageUtils.logInfo("New alert creation success");
        }

        // A non-null exit sends the id of the alert that alertManager returned to
        // setAlertActiveThen. A null exit passes updateAlert as the finish flag, so true finishes
        // the screen and false calls refreshAfterSave.
        if (exit != null) {
            this.setAlertActiveThen(this.alertManager.getResultAlert().getAlertId(), exit, updateAlert, onAfterSave);
        } else {
            OnFinishAction.setFinishPending(this.resultAction, updateAlert);
            OnFinishAction.setFinishAction(this.resultAction, onAfterSave);
            this.resultAction.start();
        }

    }

    @Override
    public void saveChanges() {
        // This path never finishes the screen: resultAction clears the selection state, calls
        // refreshAfterSave and runs any follow-up still stored in it.
        OnFinishAction.setFinishPending(this.resultAction, false);
        this.resultAction.start();
    }

    public void showSaveError() {
        String details = this.alertManager.getErrorText();
        // Shows the subclass's error message as the title, with the manager's error text as
        // details.
        this.statusView.showLinkDialog(AndroidResources.getString(this.getErrorMessageId()), details);
    }

    public void startHostActivityForResult(Intent intent, int code) {
        this.getActivity().startActivityForResult(intent, code);
    }

    /**
     * Copies the panel's built alert, selection states and orders, replacing whatever an earlier
     * call or clearState left.
     */
    public void applyLoadedState(OrderPanel detailOrder) {
        this.loadedAlert = detailOrder.buildOrder();
        this.selectedFlags = detailOrder.getSelectionStates();
        this.options = detailOrder.getOrders();
    }

    public AlertInfo getLoadedAlert() {
        return this.loadedAlert;
    }

    /**
     * A single-choice dialog of condition types. The bind stored by setTypeName goes, together
     * with the picked type, into startConditionEditor.
     */
    public class ItemTypePicker extends ActivityStateHost.DialogState {
        /**
         * Starts as "n", the same bind that buildCondition writes into every new condition.
         */
        public String selectedTypeName = "n";

        public ItemTypePicker() {
            // This qualified superclass constructor call binds the host's inner DialogState to
            // this screen's host.
            AlertActivityBase2.this.getHost().super();
        }

        public static String selectedTypeName(ItemTypePicker picker) {
            return picker.selectedTypeName;
        }

        @Override
        public Dialog createDialog() {
            // Stays null when no activity is attached, so no dialog is created.
            AlertDialog alertDialog = null;
            if (AlertActivityBase2.this.getActivity() != null) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AlertActivityBase2.this.getActivity());
                alertBuilder.setCancelable(true);
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AlertActivityBase2.this.hideState(ItemTypePicker.this);
                    }
                });
                // The items are the picker's ConditionType values. onClick maps the tapped
                // position back to a type through this same adapter.
                final ArrayAdapter adapter = new ArrayAdapter(AlertActivityBase2.this.getActivity(), LayoutIds.J2, Arrays.asList(ConditionType.valuesForPicker()));
                // A checked position of -1 means no item starts selected.
                alertBuilder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertActivityBase2.launchConditionEditor(AlertActivityBase2.this, (ConditionType) adapter.getItem(which), ItemTypePicker.selectedTypeName(ItemTypePicker.this));
                        AlertActivityBase2.this.hideState(ItemTypePicker.this);
                    }
                });
                alertBuilder.setTitle(AndroidResources.getString(StringIds2.y4));
                alertDialog = alertBuilder.create();
            }

            return alertDialog;
        }

        /**
         * The bind must be stored before show, because the click handler reads it when a type is
         * chosen.
         */
        public void setTypeName(String typeName) {
            this.selectedTypeName = typeName;
            this.show();
        }
    }

    /**
     * Carries a finish flag and an optional follow-up from a save to the moment onActivity runs.
     */
    public class OnFinishAction extends ActivityStateHost.ActivityActionState {
        public boolean finishPending;
        public Runnable finishAction;

        public OnFinishAction() {
            AlertActivityBase2.this.getHost().super();
        }

        public static void setFinishPending(OnFinishAction action, boolean finishPend) {
            action.setPending(finishPend);
        }

        public static void setFinishAction(OnFinishAction action, Runnable runnable) {
            action.setAction(runnable);
        }

        @Override
        public void onActivity(Activity activity) {
            // Selection state is cleared before finishing or refreshing, so a refreshed screen
            // does not reuse the old flags and options.
            AlertActivityBase2.setSelectedFlags(AlertActivityBase2.this, null);
            AlertActivityBase2.setOptions(AlertActivityBase2.this, null);
            if (this.finishPending) {
                AlertActivityBase2.this.finishScreen();
            } else {
                AlertActivityBase2.this.refreshAfterSave();
            }

            if (this.finishAction != null) {
                this.finishAction.run();
                // Cleared after running, so a later start does not run the same follow-up again.
                this.finishAction = null;
            }

        }

        public final void setPending(boolean finishPend) {
            this.finishPending = finishPend;
        }

        public final void setAction(Runnable action) {
            this.finishAction = action;
        }
    }
}
