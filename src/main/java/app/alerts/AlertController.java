/*
 * Sends alert delete and activation requests for an ActivityStateHost and drives its progress,
 * message and back states around them. Deletion takes two steps: PendingAction remembers the id
 * and shows a confirmation, and only its onConfirmed calls deleteAlert, which shows the loader,
 * sends the request and clears the loader on success. Activation shows the saver; on success it
 * either runs the back state or clears the saver and runs an optional follow-up. Failures are
 * logged and shown through the shared message dialog. The static accessors give the inner and
 * anonymous classes access to the fields.
 */
package app.alerts;

import android.app.Activity;

import alerts.ActivateRequest;
import alerts.AlertCallback;
import alerts.RuleGroup;

import app.compat.AndroidResources;

import res.StringIds2;

import app.activity.base.ActivityHost;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.ActivityStateHost.AbstractState;
import app.shared.activity.base.ActivityStateHost.BackState;
import app.shared.activity.base.ActivityStateHost.ConfirmDialogState;
import app.shared.activity.base.ActivityStateHost.ImmediateState;
import app.shared.activity.base.ActivityStateHost.MessageDialogState;
import app.shared.activity.base.ActivityStateHost.ProgressLinkState;

import utils.MessageUtils;
import utils.StringHelper;

public class AlertController {
    public final ActivityStateHost host;
    public final ActivateRequest alertRepository;
    public final RuleGroup deleter;
    public PendingAction pendingAction;
    /**
     * loader backs deletes and saver backs activation changes; secondaryLoader is returned by two
     * getters.
     */
    public ProgressLinkState loader;
    public MessageDialogState statusUpdater;
    public ImmediateState deleteHelper;
    public BackState statusHelper;
    public ProgressLinkState saver;
    public ProgressLinkState secondaryLoader;

    public AlertController(ActivityStateHost host) {
        // host must be assigned before PendingAction is built, because its constructor reaches the
        // host through hostOf to create its ConfirmDialogState parent.
        this.host = host;
        statusUpdater = host.new MessageDialogState();
        loader = host.new ProgressLinkState();
        saver = host.new ProgressLinkState();
        secondaryLoader = host.new ProgressLinkState();
        pendingAction = new PendingAction();
        statusHelper = host.new BackState();
        alertRepository = new ActivateRequest();
        deleter = new RuleGroup();
        deleteHelper = host.new BackState();
    }

    /**
     * showNext is the pending action's active flag; after a successful delete it decides whether
     * the back state runs. A failure shows the deleter's error text.
     */
    public final void deleteAlert(final Long alertId, final boolean showNext) {
        loadAlertData();
        deleter.delete(alertId, new AlertCallback() {
            @Override
            public void onSuccess() {
                if (MessageUtils.hasExtLog()) {
                    MessageUtils.logInfo(StringHelper.concat3("[alertId=", alertId, "] deleted successfully"));
                }
                // Clears the loader state shown at the start of deleteAlert.
                launchScreen(loader);
                if (showNext) {
                    statusHelper.run();
                }
            }

            @Override
            public void onFailure() {
                MessageUtils.logError(StringHelper.concat4("[alertId=", alertId, "] Delete failed:", deleter.getErrorMessage()));
                showError(StringHelper.concat2("Delete failed:", deleter.getErrorMessage()));
            }
        });
    }

    public Activity getActivity() {
        return host.activity();
    }

    /**
     * Confirmation dialog state that holds the alert to delete until the user confirms.
     */
    public class PendingAction extends ConfirmDialogState {
        public Long alertId;
        public boolean active;

        public PendingAction() {
            // ConfirmDialogState is an inner class of ActivityStateHost, so its constructor must
            // be invoked on the controller's host instance.
            hostOf(AlertController.this).super();
        }

        @Override
        public void onConfirmed() {
            // The stored active flag is passed on as showNext.
            deleteAlertFrom(AlertController.this, alertId, active);
        }

        @Override
        public void onPositiveAction() {
        }

        public void setPending(Long alertId, boolean active) {
            this.alertId = alertId;
            this.active = active;
            // The dialog message is reset to the saving string each time an alert is queued.
            message = AndroidResources.getString(StringIds2.saving);
        }

        /** Asks to delete the alert: it is remembered and the confirmation shown; the delete goes out on confirm. */
        public void deleteRule(Long alertId, boolean active) {
            setPending(alertId, active);
            show();
        }

        /**
         * The edit screen's Delete (AlertActivityBase.reactivateAlert): the same confirmed delete, whose active flag
         * (true there) steps back from the screen once the alert is deleted.
         */
        public void setActive(Long alertId, boolean active) {
            deleteRule(alertId, active);
        }
    }

    /** Closes the host's screen (back stack pop or finish) if it is still running. */
    public void finishScreen() {
        host.finishTask.run();
    }

    public ActivityHost getToolbar() {
        return host.getActivityHost();
    }

    public void setAlertActive(final Long alertId, final boolean active, final boolean immediate) {
        setAlertActiveThen(alertId, active, immediate, null);
    }

    /**
     * immediate selects the flow. On success it runs the delete helper back state instead of
     * clearing the saver. On failure the error dialog is given the host's finishTask. onDone runs
     * only after a non-immediate success, once the saver has been cleared.
     */
    public void setAlertActiveThen(final Long alertId, final boolean active,
                                   final boolean immediate, final Runnable onDone) {
        saver.show();
        alertRepository.activate(alertId, active, new AlertCallback() {
            @Override
            public void onSuccess() {
                if (MessageUtils.hasExtLog()) {
                    MessageUtils.logInfo(StringHelper.concat4("[alertId=", alertId,
                                    "] Alert status set to active=", String.valueOf(active)));
                }
                if (immediate) {
                    deleteHelper.run();
                } else {
                    saveChanges();
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            }

            @Override
            public void onFailure() {
                MessageUtils.logError(StringHelper.concat6("[alertId=", alertId, ";active=", String.valueOf(active), "]failed:", alertRepository.getErrorMessage()));
                String message = AndroidResources.getString(StringIds2.actionFailed);
                if (immediate) {
                    messengerOf(AlertController.this).showWith(message, hostOf(AlertController.this).finishTask);
                } else {
                    showError(message);
                }
            }
        });
    }

    public void launchScreen(AbstractState helper) {
        // The same call as hideState; the request callbacks use it to remove progress once they
        // finish.
        host.clearStateAndNotify(helper);
    }

    public MessageDialogState getMessenger() {
        return statusUpdater;
    }

    public ProgressLinkState getLoader() {
        return loader;
    }

    public void runOnUi(Runnable task) {
        host.post(task);
    }

    public void saveChanges() {
        launchScreen(saver);
    }

    public void loadAlertData() {
        loader.show();
    }

    public PendingAction getPendingAction() {
        return pendingAction;
    }

    public void finishActivity() {
        getActivity().finish();
    }

    public ProgressLinkState getSecondaryLoader() {
        return secondaryLoader;
    }

    /** The progress of a reload: the one the alert callback's success clears (AlertActivityBase2.callback). */
    public ProgressLinkState getLoadingState() {
        return secondaryLoader;
    }

    public void showError(String message) {
        showMessage(message, null);
    }

    public void showMessage(String message, Runnable finishTask) {
        // Without a finish task the plain message dialog is used; with one, the task is handed to
        // the dialog together with the message.
        if (finishTask == null) {
            statusUpdater.showDefault(message);
        } else {
            statusUpdater.showWith(message, finishTask);
        }
    }

    public ActivityStateHost getHost() {
        return host;
    }

    /** The screen hosting the controller (same as getToolbar). */
    public ActivityHost getActivityHost() {
        return getToolbar();
    }

    /** The progress shown while an alert is saved. */
    public ProgressLinkState getSaveState() {
        return saver;
    }

    /** Clears the state if it is still the current one, so its progress or dialog goes away. */
    public void hideState(AbstractState state) {
        host.clearStateAndNotify(state);
    }

    /** Shows the saving progress, as loadAlertData shows the loading one. */
    public void startSaving() {
        saver.show();
    }

    /**
     * These accessors let PendingAction and the anonymous callbacks reach the controller's fields.
     */
    public static ActivateRequest alertRepositoryOf(AlertController controller) {
        return controller.alertRepository;
    }

    public static ActivityStateHost hostOf(AlertController controller) {
        return controller.host;
    }

    public static ImmediateState deleteHelperOf(AlertController controller) {
        return controller.deleteHelper;
    }

    public static void deleteAlertFrom(AlertController controller, Long alertId, boolean active) {
        controller.deleteAlert(alertId, active);
    }

    public static RuleGroup deleterOf(AlertController controller) {
        return controller.deleter;
    }

    public static BackState statusHelperOf(AlertController controller) {
        return controller.statusHelper;
    }

    public static ProgressLinkState loaderOf(AlertController controller) {
        return controller.loader;
    }

    public static MessageDialogState messengerOf(AlertController controller) {
        return controller.statusUpdater;
    }
}
