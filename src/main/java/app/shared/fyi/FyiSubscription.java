/*
 * Abstract base for an FYI list state that manages disclaimers and extended HTML for rows of the
 * table model. Each public method finds the row through the model's adapter by FYI key, and
 * returns quietly when the adapter, row or FYIManager is missing. Accepting a disclaimer goes
 * through FYIManager.requestUpdate and a new active-config fetch; the notification is then marked
 * read, saved and its row refreshed. Showing a disclaimer checks the active configs to choose
 * between expanding the row and starting a FyiRefreshTask, and subclasses supply the model and the
 * disclaimer request.
 */
package app.shared.fyi;

import android.app.Activity;
import android.os.Bundle;

import callback.ManagerCallback;

import app.fyi.FYIManager;

import fyiconfig.ActiveConfigListener;
import fyi.config.FyiSettingConf;
import feature.fyi.lib.model.InternedIdentifier;

import java.util.List;

import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import shared.app.BaseClient;

import text.CoreUtils;
import utils.MessageUtils;

public abstract class FyiSubscription extends ActivityStateHost
{
    public FyiSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    public abstract FyiListTableModel getTableModel();

    public abstract void requestDisclaimer(BaseFyiTableModelAdapter adapter,
                                           String disclaimerKey,
                                           BaseFyiTableModelAdapter.Origin origin,
                                           String fyiKey);

    /**
     * Two chained async steps: an update request for the notification's type, and on success an
     * active-config fetch that drives the local changes.
     */
    public void markDisclaimerRead(final FyiTableRow row)
    {
        FYIManager fyiManager = BaseClient.getInstance().getFyiManager();
        if (fyiManager == null) {
            return;
        }
        fyiManager.requestUpdate(row.getNotification().getType(), new ManagerCallback() {

            @Override
            public void onDone(int transactionId) {
                // The manager is looked up again and null-checked when the callback runs instead
                // of reusing the earlier reference.
                FYIManager fyiManager = BaseClient.getInstance().getFyiManager();
                if (fyiManager == null) {
                    return;
                }
                fyiManager.fetchActiveConfigs(new ActiveConfigListener() {
                    @Override
                    public void onLoaded(int transactionId, List list) {
                        // The callback may arrive after this state stopped being active; in that
                        // case the row and notification are left unchanged.
                        if (isActive()) {
                            InternedIdentifier configKey = row.getNotification().getType();
                            // Only the first config in the fetched list with the row's type is
                            // marked accepted.
                            for (FyiSettingConf configItem: (List<FyiSettingConf>) list) {
                                if (configKey.equals(configItem.getKey())) {
                                    configItem.setAccepted(true);
                                    break;
                                }
                            }
                            row.getNotification().setDisclaimerRead(true);
                            row.getNotification().save();

                            FYIManager fyiManager = BaseClient.getInstance().getFyiManager();
                            if (fyiManager != null) {
                                fyiManager.refreshIfNeeded(row.getNotificationId());
                            }

                            // The row is refreshed only when the model's listener is the adapter,
                            // because its position comes from the adapter.
                            if (getTableModel().getListener() instanceof BaseFyiTableModelAdapter) {
                                BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) getTableModel().getListener();
                                int position = adapter.indexOfFyi(row.getNotification().getId());
                                getTableModel().refreshRow(position);
                            }
                        } else {
                            MessageUtils.logInfo("Cannot mark disclaimer read in UI, FyiSubscription is not active");
                        }
                    }
                    @Override
                    public void onError(String error) {
                        MessageUtils.logError(error);
                    }
                    @Override
                    public void onComplete(int transactionId) {
                    }
                });
            }

            @Override
            public void onError(String error) {
                MessageUtils.logError(error);
            }
        });
    }

    public void showDisclaimer(BaseFyiTableModelAdapter.Origin origin, String fyiKey)
    {
        BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) getTableModel().getListener();
        if (adapter == null) {
            return;
        }
        final FyiTableRow row = adapter.findRowByFyi(fyiKey);
       if (row == null) {
            return;
        }
        FYIManager fyiManager = BaseClient.getInstance().getFyiManager();
        if (fyiManager == null) {
            return;
        }
        fyiManager.fetchActiveConfigs(new ActiveConfigListener() {
            @Override
            public void onLoaded(int transactionId, List list) {
                // Starts as true, so a type with no matching config counts as accepted and the row
                // expands.
                boolean accepted = true;
                for (FyiSettingConf configItem: (List<FyiSettingConf>) list) {
                    if (row.getNotification().getType().equals(configItem.getKey())) {
                        accepted = configItem.isAccepted();
                        row.getNotification().setDisclaimerRead(accepted);
                        break;
                    }
                }
                // The row expands if it is already open, accepted, or already has a disclaimer
                // key; otherwise a FyiRefreshTask fetches data, unless one is already the current
                // state, which prevents duplicate tasks.
                if (row.getRowState().isOpened() || accepted || !CoreUtils.isEmpty(row.getNotification().getDisclaimerKey())) {
                    adapter.onExpandRequested(origin, fyiKey);
                } else {
                    if (!(currentState() instanceof FyiRefreshTask)) {
                        new FyiRefreshTask(origin, fyiKey, FyiSubscription.this).execute();
                    }
                }
            }
            @Override
            public void onError(String error) {
                MessageUtils.logError(error);
            }
            @Override
            public void onComplete(int transactionId) {
            }
        });
    }

    /**
     * Declining, or accepting while a disclaimer key exists, calls requestDisclaimer with the
     * current key, which may be empty when declining; only accepting with no key starts a refresh
     * task.
     */
    public void onDisclaimerToggled(String fyiKey, boolean accepted)
    {
        BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) getTableModel().getListener();
        if (adapter == null) {
            return;
        }
        final FyiTableRow row = adapter.findRowByFyi(fyiKey);
        if (row == null) {
            return;
        }
        row.setDisclaimerAccepted(accepted);
        if (accepted && CoreUtils.isEmpty(row.getNotification().getDisclaimerKey())) {
            new FyiRefreshTask(BaseFyiTableModelAdapter.Origin.USER_REQUESTED_DISCLAIMER, fyiKey, this).execute();
        } else {
            requestDisclaimer(adapter, row.getNotification().getDisclaimerKey(),
                BaseFyiTableModelAdapter.Origin.USER_REQUESTED_DISCLAIMER, fyiKey);
        }
    }

    /**
     * Without local extended HTML a FyiExtendedHtmlTask is started; otherwise the HTML is shown in
     * dialog 99 under "extended_html", and nothing is shown if no activity is attached.
     */
    public void showExtendedHtml(final String fyiKey)
    {
        BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) getTableModel().getListener();
        if (adapter == null) {
            return;
        }
        final FyiTableRow row = adapter.findRowByFyi(fyiKey);
        if (row == null) {
            return;
        }
        if (CoreUtils.isEmpty(row.getNotification().getExtendedHtml())) {
            new FyiExtendedHtmlTask(fyiKey, this).execute();
        } else {
            Bundle args = new Bundle();
            args.putString("extended_html", row.getNotification().getExtendedHtml());
            Activity activity = activity();
            if (activity != null) {
                activity.showDialog(99, args);
            }
        }
    }
}
