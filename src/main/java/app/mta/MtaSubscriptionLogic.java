/*
 * Loads, edits and saves the MTA alert for a screen, on top of AlertActivityBase2. reloadAlert
 * sends the alert request through MtaAlertDetails and separately fetches the FYI config named TP.
 * onAlertLoaded then pushes the loaded alert to the bound MtaView. Edits go into cachedAlert, a
 * copy made on the first getOrLoadAlert, so addAlertSummary and saveAlert work on the same object.
 * The saving and saved flags keep a reload from overwriting a save in progress or an added
 * contract. FutureRollMsgState shows a one-button future-roll dialog whose start is posted to a
 * worker thread.
 */
package app.mta;

import android.app.Activity;
import android.app.Dialog;

import androidx.fragment.app.Fragment;

import alerts.AlertDetailsRequest;
import alerts.AlertInfo;
import alerts.ConditionType;
import alerts.OrderStatusUtil;

import app.alerts.AlertActivityBase2;
import app.alerts.AlertsUtility;

import app.compat.AndroidResources;

import app.contract.state.ContractSelectedParcelable;

import app.contract2.SecType;

import control.Control;

import app.dialogs.SelectionDialog;

import app.fyi.BaseLoggingCallback;
import app.fyi.FYIManager;

import fyi.config.FyiSettingConf;

import app.watchlist.QuotePersistentItem;

import res.StringIds2;
import res.ViewIds;

import app.activity.base.ActivityHost;
import app.activity.base.SharedBaseFragment;
import app.shared.activity.base.ActivityStateHost;
import shared.app.BaseClient;
import shared.app.WorkerThreadManager;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;

import app.mta2.MtaAlertDetails;
import app.mta2.StrategySettings;

import text.CoreUtils;
import text.Logger;

import utils.MessageUtils;
import utils.PrefixedLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtaSubscriptionLogic extends AlertActivityBase2 {
    public final MtaAlertDetails alertList = new MtaAlertDetails();
    public FyiSettingConf alertResult;
    /**
     * Copy of the current alert, taken once by getOrLoadAlert. It is the object that gets edited
     * and saved.
     */
    public AlertInfo cachedAlert;
    /**
     * Set once a contract is added. While it is true, reloadAlert skips the alert request so the
     * additions are not replaced.
     */
    public boolean saved;
    /**
     * True from saveAlert until the next reload. While it is true, onAlertLoaded does not update
     * the view.
     */
    public boolean saving;
    /**
     * Keyed by int ids such as ViewIds.mtaContractAdded, with Boolean values. An unset key reads
     * as null.
     */
    public Map flags = new HashMap();
    public final Logger logger;
    public FutureRollMsgState futureRollState = new FutureRollMsgState();

    public MtaSubscriptionLogic(ActivityStateHost host) {
        super(host);
        this.logger = new PrefixedLogger(host.getLogger(), "MtaSubscriptionLogic");
    }

    @Override
    public AlertDetailsRequest getAlertRepository() {
        return alertList;
    }

    @Override
    public int getLayoutId() {
        return 58;
    }

    @Override
    public int getErrorMessageId() {
        return StringIds2.mtaTitle;
    }

    @Override
    public void refreshAfterSave() {
        if (getAlertView() != null)
            getAlertView().alertSubmited();
    }

    @Override
    public void onAlertSaved(boolean submitOnReady, Boolean inst, Runnable closeRunnable) {
        hideState(getSaveState());
        // The current alert is replaced by a copy of the saved snapshot, after its contact is
        // stored and before the parent's handling runs.
        AlertInfo alert = getOrLoadAlert();
        if (alert != null) {
            AlertsUtility.saveAlertContact(alert);
            setCurrentAlert(alert.copy());
        }

        super.onAlertSaved(submitOnReady, inst, closeRunnable);
    }

    @Override
    public void reloadAlert() {
        AlertInfo currentAlert = getCurrentAlert();
        // Reload unless a contract was already added or the current alert is cancelled.
        if (!saved && (currentAlert == null || !OrderStatusUtil.isCancelled(currentAlert.getAlertStatus()))){
            getLoadingState().activate();
            // Clearing saving lets the incoming load update the view again.
            saving = false;
            alertList.send(getCallback(), true);
        }

        // The FYI config fetch runs on every call, independent of the alert request. alertResult
        // becomes the TP config found in the reply.
        FYIManager manager = BaseClient.getInstance().getFyiManager();
        if (manager != null)
            manager.fetchConfigs(new BaseLoggingCallback(logger) {
                @Override public void onConfigs(int code, List configs) {
                    alertResult = FYIManager.findConfig(configs, "TP");
                }
            });
        else
            logger.err(".subscribe can't request FYI settings. Manager is null");
    }

    @Override
    public void cancelLoad() {
        // Both the loading and the saving state are hidden, so neither stays on screen after a
        // cancel.
        super.cancelLoad();
        hideState(getLoadingState());
        hideState(getSaveState());
    }

    @Override
    public void onAlertLoaded(AlertInfo alert) {
        // The contact is stored for every loaded alert. The view update depends on saving being
        // false and on the fragment still having an activity.
        AlertsUtility.saveAlertContact(alert);

        if (!saving) {
            ActivityHost currentFragment = getActivityHost();
            if (currentFragment == null)
                return;
            Fragment fragment = currentFragment.getFragment();
            if (fragment instanceof SharedBaseFragment && ((SharedBaseFragment)fragment).getActivityIfSafe() != null) {
                MtaView view = getAlertView();
                if (view != null)
                    view.updateFromAlertInfo(alert);
            }
        }
    }

    public Dialog getDialog(){
        return futureRollState.getDialog();
    }

    public FyiSettingConf getAlertData() {
        return alertResult;
    }

    public AlertInfo getOrLoadAlert() {
        AlertInfo currentAlert = getCurrentAlert();
        // Only the first call with a loaded alert makes the copy. Later calls return that same
        // copy even if the current alert changes. Until an alert has loaded, the result is null.
        if (cachedAlert == null && currentAlert != null)
            cachedAlert = currentAlert.copy();
        return cachedAlert;
    }

    public Boolean getFlag(int key) {
         return (Boolean) flags.get(key);
    }

    public MtaView getAlertView() {
        if (getActivityHost() instanceof MtaView)
            return (MtaView) getActivityHost();
        return null;
    }

    public void onCurrentAlertChanged(ActivityStateHost.AbstractState state) {
        // Only a change to the save state triggers a save.
        if (state != null && state == getSaveState())
            saveCurrentAlert();
    }
    
    public void saveCurrentAlert(){
        saveAlert(true, null);
    }

    public void saveAlert(boolean closeOnFinish, Runnable closeRunnable) {
        AlertInfo alert = getOrLoadAlert();
        // getOrLoadAlert must return an alert here. An alert without an id is not saved; the case
        // is only logged.
        if (alert.getAlertId() != null) {
            AppConfig persistent = AppConfig.instance;
            if (!persistent.getMtaCreated())
                persistent.setMtaCreated(true);
            // saving is set before the save starts, so a load answering in between does not
            // overwrite the view.
            saving = true;
            startSaving();
            super.changeAlertState(false, alert, closeOnFinish, null, closeRunnable);
        }
        else MessageUtils.logError("Can't save MTA alert, since MTA alertID is missed.");
    }

    public void addAlertSummary(ContractSelectedParcelable contract) {
        QuotePersistentItem quote = contract.getQuoteItem();
        StringBuilder prefixBuilder = new StringBuilder();
        String desc1 = quote.getDescription1();
        String desc2 = quote.getDescription2();
        String displayName = quote.getDisplayName();
        String type = SecType.fromCode(quote.getSecType()).resolveLabel();
        CharSequence underlying = BaseUIUtil.bidiWrapDefault(quote.getUnderlying());

        // With underlying U and type label T: CFD gives U T. A warrant with description2 Call (2)
        // gives U Call T (2). Descriptions D1 and D2 give D1 D2, and D1 alone gives D1 T. With
        // neither, the result is U T (name) when a display name exists, else U T.
        if (SecType.CFD.resolveLabel().equalsIgnoreCase(type)) {
            prefixBuilder.append(underlying).append(" ").append(type);
        } else if (SecType.WARRANT.resolveLabel().equalsIgnoreCase(type) && !CoreUtils.isEmpty(desc2)) {
            prefixBuilder.append(underlying).append(" ");
            int index = desc2.indexOf("(");
            if (index < 0) {
                prefixBuilder.append(desc2).append(" ").append(type);
            } else {
                prefixBuilder.append(desc2.substring(0, index)).append(type).append(" ").append(desc2.substring(index));
            }
        } else if (!CoreUtils.isEmpty(desc1) && !CoreUtils.isEmpty(desc2)) {
            prefixBuilder.append(desc1).append(" ").append(desc2);
        } else if (!CoreUtils.isEmpty(desc1) && CoreUtils.isEmpty(desc2)) {
            prefixBuilder.append(desc1).append(" ").append(type);
        } else {
            prefixBuilder.append(underlying);
            if (!CoreUtils.isEmpty(displayName)) {
                prefixBuilder.append(" ").append(type).append(" (").append(displayName).append(")");
            } else {
                prefixBuilder.append(" ").append(type);
            }
        }

        // Futures get the underlying prefixed once more, so D1 D2 becomes U D1 D2.
        if (SecType.isFuturesSymbol(quote.getSecType()))
            prefixBuilder = new StringBuilder(underlying).append(" ").append(prefixBuilder);

        // The added contract gets the default band of the custom-contract conditions, in the order
        // ConditionsPanel.CustomConditionsSection.addConditions passes it ("<=" low, ">=" high).
        StrategySettings.DescriptionSettings bounds = ConditionsPanel.fetchStrategySettings().getDescr();
        AlertInfo alert = getOrLoadAlert();
        // The conditions go into the cached copy, so the next saveAlert sends them along.
        alert.getConditions().addAll(buildAlertFilters(contract.getLabel(), prefixBuilder.toString(), bounds.getDefaultMin(), bounds.getDefaultMax()));

        setFlag(ViewIds.mtaContractAdded, Boolean.TRUE);
        // saved keeps reloadAlert from replacing the edited alert.
        saved = true;
    }

    public static Control getAppOptions() {
        return Control.getInstance();
    }

    public void setFlag(int key, Boolean value) {
        flags.put(key, value);
    }

    /**
     * Builds two price conditions for the same contract and description. The first value gets <=
     * and the second gets >=, and both use logic bind o. Values are formatted with String.valueOf,
     * so 5 becomes 5.0. Arrays.asList gives a fixed-size list, so callers copy its elements, as
     * addAll does.
     */
    public static List buildAlertFilters(String conIdEx, String name, double upper, double lower) {
        AlertInfo.Condition upperCondition = new AlertInfo.Condition();
        upperCondition.setConidEx(conIdEx);
        upperCondition.setType(ConditionType.PRICE.getCode());
        upperCondition.setValue(String.valueOf(upper));
        upperCondition.setOperator("<=");
        upperCondition.setLogicBind("o");
        upperCondition.setContractDescription(name);

        AlertInfo.Condition lowCondition = new AlertInfo.Condition();
        lowCondition.setConidEx(conIdEx);
        lowCondition.setType(ConditionType.PRICE.getCode());
        lowCondition.setValue(String.valueOf(lower));
        lowCondition.setOperator(">=");
        lowCondition.setLogicBind("o");
        lowCondition.setContractDescription(name);

        return Arrays.asList(upperCondition, lowCondition);
    }

    /** The screen pauses: the pending alert load and its progress go (subscribe reloads the alert on return). */
    public void onPause() {
        cancelLoad();
    }

    /** The subscription is released: nothing loads any more, the loaded alert data and the future-roll message are dropped. */
    public void onRelease() {
        cancelLoad();
        clearState();
        futureRollState.reset();
    }

    public void showFutureRollMessage(){
        futureRollState.showMessage();
    }

    /**
     * Tracks the future-roll dialog. shouldShow follows pending, which showMessage sets and reset
     * clears.
     */
    public class FutureRollMsgState extends ActivityStateHost.FragmentDialogState {
        public boolean pending;

        public FutureRollMsgState() {
            // Qualified superclass construction: FragmentDialogState is an inner class of
            // ActivityStateHost, so this state is bound to the logic's host.
            baseForSuper(MtaSubscriptionLogic.this).super();
        }

        @Override
        public int getDialogId() {
            return 72;
        }

        @Override
        public boolean shouldShow(){
            return pending;
        }

        @Override
        public void reset() {
            pending = false;
            super.reset();
        }

        @Override
        public Dialog onCreateDialog() {
            Activity activity = baseForDialog(MtaSubscriptionLogic.this).activity();
            // Without an activity no dialog is built, and the host receives null.
            if (activity == null) return null;
            SelectionDialog dialog = new SelectionDialog(activity, getDialogId(), "FutureRollMsgState", true, false);
            dialog.setMessageId(StringIds2.futureRollMessage);
            dialog.setTitle(AndroidResources.getString(StringIds2.futureRollTitle));

            List<String> items = new ArrayList();
            items.add(AndroidResources.getString(StringIds2.futureRollOk) + "|s");
            // Choosing the single item finishes this state and asks the host to re-evaluate its
            // states.
            dialog.setItems(items, null, new Runnable() {
                public void run() {
                    FutureRollMsgState.this.finish();
                    baseForAction(MtaSubscriptionLogic.this).updateStates();
                }
            }, null);

            return dialog;
        }

        public void showMessage(){
            Runnable runnable = new Runnable() {
                public void run() {
                    FutureRollMsgState.this.start();
                    // pending is set before updateStates, so the host's re-evaluation sees
                    // shouldShow as true.
                    pending = true;
                    baseForReset(MtaSubscriptionLogic.this).updateStates();
                }
            };
            // The start, the flag and the update all run on the worker thread, not on the
            // caller's.
            WorkerThreadManager.getWorker().post(runnable);
        }
    };

    public static void setAlertResult(MtaSubscriptionLogic mtaSubscriptionLogic, FyiSettingConf alertResult) {
        mtaSubscriptionLogic.alertResult = alertResult;
    }

    /**
     * These four accessors all return the same host, and the inner state class reaches the outer
     * instance's host through them.
     */
    public static ActivityStateHost baseForSuper(MtaSubscriptionLogic mtaSubscriptionLogic) {
        return mtaSubscriptionLogic.getHost();
    }

    public static ActivityStateHost baseForReset(MtaSubscriptionLogic mtaSubscriptionLogic) {
        return mtaSubscriptionLogic.getHost();
    }

    public static ActivityStateHost baseForDialog(MtaSubscriptionLogic mtaSubscriptionLogic) {
        return mtaSubscriptionLogic.getHost();
    }

    public static ActivityStateHost baseForAction(MtaSubscriptionLogic mtaSubscriptionLogic) {
        return mtaSubscriptionLogic.getHost();
    }

}
