/*
 * Drives an alert edit screen for an OrderScreen host. onCreate reads the alert id, the known
 * alert names and any passed-in alert data from the intent, builds the presenter through
 * createPresenter, and fills it either from that data or from the host's subscription. Saving
 * builds an alert from the presenter and checks it with buildStatusMessage; only if no error comes
 * back is it handed to the subscription view. Both buttons share one click listener. A back press
 * asks for confirmation through dialog id 4 while the form is dirty. Subclasses supply the
 * presenter, reloadContent and prepareViews.
 */
package app.alerts;

import account.Account;
import account.AllocationDataHolder;

import alerts.AlertInfo;
import alerts.OrderStatusUtil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import app.compat.AndroidResources;

import java.util.AbstractCollection;
import java.util.ArrayList;

import res.StringIds2;
import res.ViewIds;

import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;

import text.CoreUtils;

import utils.MessageUtils;

public abstract class AlertActivityBase {
    public OrderPanel presenter;
    public final OrderScreen host;
    public SubscriptionView subscription;

    /**
     * Null means a new alert. onCreate turns an id of 0 from the intent or saved state into null,
     * and save, toggleActive and reactivateAlert all branch on it.
     */
    public Long alertId;
    /**
     * Names of existing alerts, used only to reject a duplicate name when a new alert is created;
     * onCreate guarantees it is never null.
     */
    public ArrayList alertNames;
    public Button toggleButton, secondaryButton;
    public AlertActivityBase(OrderScreen host) {
        this.host = host;
    }

    /**
     * Runs as the save action of the back-press confirmation. A new alert (no id) is saved with
     * activate TRUE; an existing one passes null instead.
     */
    public Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            save(true, alertId == null ? Boolean.TRUE : null);
        }
    };

    /**
     * True only for a non-null alert whose status counts as cancelled; updateVisibility then hides
     * the secondary button.
     */
    public static boolean isActionable(AlertInfo subscription) {
        return subscription != null && OrderStatusUtil.isCancelled(subscription.getAlertStatus());
    }

    /**
     * The form counts as dirty only while saving is enabled and the presenter has a selection;
     * onBackPressed uses this to choose between confirming and finishing.
     */
    public boolean isDirty() {
        return presenter.isSaveEnabled() && presenter.hasAnySelected();
    }

    /*
     * Hides the toggle button for triggered non-repeatable or cancelled alerts,
     * and the secondary button for cancelled alerts.
     */
    public final void updateVisibility(AlertInfo subscription) {
        if (shouldHideToggle(subscription)) {
            // This reads the subscription field, not the parameter, so the presenter gets the
            // stored alert before the toggle is hidden.
            presenter.setOrder(this.subscription.getSubscription());
            toggleButton.setVisibility(View.GONE);
        }
        if (isActionable(subscription)) {
            secondaryButton.setVisibility(View.GONE);
        }
    }

    public abstract void reloadContent();

    public static boolean shouldHideToggle(AlertInfo subscription) {
        // For example, a triggered alert with repeatable false gives true, while the same alert
        // with repeatable true gives false unless its status is cancelled. A status string of
        // Triggered counts the same as the triggered flag.
        return subscription != null && (((subscription.isTriggered() || CoreUtils.stringsEqual(subscription.getAlertStatus(), "Triggered")) && !subscription.getRepeatable()) || OrderStatusUtil.isCancelled(subscription.getAlertStatus()));
    }

    public Dialog createDialogForId(int id) {
        Dialog dialog;
        // Only id 4, the one onBackPressed passes to host.showDialog, yields a dialog; any other
        // id gives null.
        if (id == 4) {
            dialog = createConfirmDialog();
        } else {
            dialog = null;
        }
        return dialog;
    }

    public Long getAlertId() {
        return alertId;
    }

    public int getEmptyMessageId() {
        return StringIds2.emptyEmail;
    }

    public int getInvalidMessageId() {
        return StringIds2.invalidEmail;
    }

    public void reloadAlert() {
        // Selections are cleared before rebinding. refreshAlert keeps them and instead recomputes
        // whether saving is allowed.
        presenter.clearSelections();
        bindAlert(subscription.getSubscription());
    }

    public void refreshAlert() {
        bindAlert(subscription.getSubscription());
        // Saving stays enabled for a new alert; for an existing one, only while the subscription
        // still holds its data.
        presenter.setSaveEnabled(alertId == null || subscription.getSubscription() != null);
    }

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            reloadContent();
        }
    };

    public Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            finishActivity();
        }
    };

    /**
     * Both buttons are wired to this listener in onCreate; clicks from any other view are ignored.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View source) {
            if (source == toggleButton) {
                toggleActive();
            } else if (source == secondaryButton) {
                reactivateAlert();
            }
        }
    };

    public void onSaveState(Bundle outState) {
        presenter.dispose();
        subscription.setCallback(presenter);
        if (alertId != null) {
            // Stored under ALERT_ID so that onCreate can restore the id when the intent carries
            // none; nothing is stored for a new alert.
            outState.putLong("ALERT_ID", alertId);
        }
    }

    public void save(boolean showSuccess, Boolean activate) {
        saveAlert(showSuccess, activate, null);
    }

    public void saveAlert(final boolean showSuccess, final Boolean activate,
                       final Runnable continueSubmit) {
        AlertInfo subscription = presenter.buildOrder();
        // The alert is built from the presenter's current input and given the screen's id, which
        // is null for a new alert.
        subscription.setAlertId(alertId);
        String error = buildStatusMessage(subscription);
        if (CoreUtils.isNotEmpty(error)) {
            showError(error);
        } else {
            // The first email used in an alert becomes the app-wide default, but only when none is
            // stored yet. It has already passed the empty and format checks by this point.
            if (CoreUtils.isEmpty(AppConfig.instance.getEmail())) {
                String email = subscription.getSendMessage();
                if(CoreUtils.isNotEmpty(email)) {
                    AppConfig.instance.setEmail(email);
                    MessageUtils.logWithFlag("Settings email updated", true);
                }
            }
            // The first argument tells the subscription whether this is a creation, meaning there
            // is no id.
            this.subscription.loadSubscription(alertId == null, subscription, showSuccess, activate,
                    continueSubmit);
        }
    }

    public void showNotice(String message) {
        subscription.showMessage(message);
    }

    public void showError(String message) {
        subscription.showAlert(message);
    }

    public void bindAlert(AlertInfo alert) {
        presenter.bindOrder(alert);
        // A null alert, or one that is not activated, shows the activate label.
        updateToggleLabel(alert != null && alert.getActivated());
        presenter.refreshRow();
        if (alert != null) {
            updateVisibility(alert);
        }
    }

    /**
     * Returns null when the address passes. Subclasses can change both messages through
     * getEmptyMessageId and getInvalidMessageId.
     */
    public final String emailError(String message) {
        String error;
        if (CoreUtils.isEmpty(message)) {
            error = AndroidResources.getString(getEmptyMessageId());
        } else if (!AlertsUtility.isValidEmail(message)) {
            error = AndroidResources.getString(getInvalidMessageId());
        } else {
            error = null;
        }
        return error;
    }

    /**
     * Checks run in a fixed order and the first failure wins: missing conditions, then a missing
     * name, then the email, then, for a new alert only, a name already in alertNames. For example,
     * an alert with no conditions and no name reports only the missing conditions.
     */
    public final String buildStatusMessage(AlertInfo subscription) {
        String error;
        String message = subscription.getSendMessage();
        AbstractCollection conditions = subscription.getConditions();
        if (conditions == null || conditions.isEmpty()) {
            error = AndroidResources.getString(StringIds2.noConditions);
        } else if (CoreUtils.isEmpty(subscription.getAlertName())) {
            error = AndroidResources.getString(StringIds2.alertNameMissing);
        } else {
            error = emailError(message);
            if (error == null && alertId == null && alertNames.contains(subscription.getAlertName())) {
                error = AndroidResources.getString(StringIds2.alertNameExists);
            }
        }
        return error;
    }

    /**
     * Does nothing for a new alert. If the presenter has a selection, the whole form is saved with
     * the flipped state and no success notice; otherwise only the activation change is scheduled.
     */
    public void toggleActive() {
        if (alertId != null) {
            AlertInfo subscription = this.subscription.getSubscription();
            if (subscription != null) {
                if (presenter.hasAnySelected()) {
                    save(false, !subscription.getActivated());
                } else {
                    this.subscription.scheduleSubmit(alertId, !subscription.getActivated(), false);
                }
            } else {
                this.subscription.showAlert("Unable to activate/deactivate alert, data missing");
            }
        }
    }

    public abstract void prepareViews();

    public void updateToggleLabel(boolean active) {
        // prepareViews runs before every label change, including the first one made from onCreate.
        prepareViews();
        toggleButton.setText(AndroidResources.getString(active ? StringIds2.deactivate
                : StringIds2.activate));
    }

    public final Dialog createConfirmDialog() {
        Activity context = getActivity();
        String message1 = AndroidResources.getString(StringIds2.confirmTitle);
        int message2 = StringIds2.confirmMessage;
        int positive = StringIds2.positiveButton;
        int negative = StringIds2.negativeButton;
        // The three tasks become the dialog's actions: save, finish the host, or reload the
        // content.
        return BaseUIUtil.createConfirmDialog(context, message1, message2, positive, negative,
                saveTask, finishTask, refreshTask);
    }

    public void reactivateAlert() {
        // A new alert has no id, so nothing is sent to the rule set.
        if (alertId != null) {
            subscription.getRuleSet().setActive(alertId, true);
        }
    }

    public void releasePresenter() {
        if (presenter != null) {
            presenter.dispose();
        }
    }

    public void finishActivity() {
        host.finish();
    }

    public View findHostView(int id) {
        return host.findViewById(id);
    }

    public Activity getActivity() {
        return host.getActivity();
    }

    public final Intent getIntent() {
        return host.getIntent();
    }

    public abstract OrderPanel createPresenter();

    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        alertNames = intent.getStringArrayListExtra("sab.gt.activity.alerts.AlertNames");
        // A missing list becomes empty so that the duplicate-name check in buildStatusMessage can
        // still run.
        if (alertNames == null) {
            alertNames = new ArrayList();
        }

        // An id of 0 means no id. The saved state is consulted only when the intent gives 0, and a
        // result that is still 0 becomes null.
        alertId = intent.getLongExtra("sab.gt.act.order.orderId", 0);
        if (savedInstanceState != null && alertId == 0) {
            alertId = savedInstanceState.getLong("ALERT_ID");
        }
        if (alertId == 0) {
            alertId = null;
        }
        toggleButton = (Button) findHostView(ViewIds.toggleButton);
        secondaryButton = (Button) findHostView(ViewIds.secondaryButton);
        toggleButton.setOnClickListener(clickListener);
        secondaryButton.setOnClickListener(clickListener);
        presenter = createPresenter();
        // An existing alert opens with editing locked. A brand-new screen prefills the stored
        // default email with an empty message, while a recreated one skips this and relies on
        // restoreState.
        if (alertId != null) {
            presenter.lockEditing();
        } else if (savedInstanceState == null) {
            String email = AppConfig.instance.getEmail();
            if (CoreUtils.isNotEmpty(email)) {
                String message  = "";
                presenter.showMessage(message, email, false);
            }
        }
        subscription = host.getTheSubscription();
        ConditionGroup alertInfo = intent.getParcelableExtra("sab.gt.activity.alerts.AlertData");
        /*
         * On a fresh start with passed-in alert data, populate from it;
         * otherwise restore from the subscription.
         */
        if (savedInstanceState == null && alertInfo != null) {
            String accountName = intent.getStringExtra("sab.gt.act.order.account");
            Account account = AllocationDataHolder.findAccountByIdOrName(accountName);
            // Placeholder accounts are never applied to the presenter.
            if (account != null && !Account.isPlaceholder(account)) {
                presenter.setAccount(account);
            }
            presenter.populateFrom(alertInfo);
        } else {
            presenter.restoreState(subscription);
        }
        // Saving starts disabled, so isDirty is false and back finishes directly until the
        // presenter enables saving; the label starts as deactivate.
        presenter.setSaveEnabled(false);
        updateToggleLabel(true);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            // A new condition goes to updateItem together with its bind. An edited condition gets
            // the bind set on its inner condition and is placed by insertItem at the returned
            // index, which is -1 when the extra is absent.
            if (requestCode == RequestCodes.conditionAdd) {
                ConditionHolder condition = extras
                        .getParcelable("sab.gt.activity.alerts.Condition");
                String bind = extras.getString("sab.gt.activity.alerts.ConditionBind");
                presenter.updateItem(condition, bind);
            } else if (requestCode == RequestCodes.conditionEdit) {
                ConditionHolder condition = extras
                        .getParcelable("sab.gt.activity.alerts.Condition");
                int index = extras.getInt("sab.gt.activity.alerts.ConditionIndex", -1);
                String bind = extras.getString("sab.gt.activity.alerts.ConditionBind");
                if (condition != null) {
                    condition.getCondition().setLogicBind(bind);
                }
                presenter.insertItem(index, condition);
            }
        }
    }

    public void onBackPressed() {
        if (isDirty()) {
            host.showDialog(4);
        } else {
            finishTask.run();
        }
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Only the back key is consumed, and it is routed through onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
}
