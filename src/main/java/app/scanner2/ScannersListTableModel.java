/*
 * Table model for the scanner list that also serves as the ScannerContext for its own
 * ScannersListLoader. It gives the loader the row vector, the ScannerHelper store, UI updates and
 * status display. Progress and messages go to the scanners list subscription view when one is
 * registered.
 */
package app.scanner2;

import app.tablemodel.ListItem;
import app.config.AppServices;
import app.rules.RuleSetStore;

import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.TableAdapter;
import scanner.ScannerContext;
import app.tablemodel.ListModelBase;

public class ScannersListTableModel extends RecordTableModel implements ScannerContext {
    public final ScannersListLoader loader;

    public ScannersListTableModel(TableAdapter t) {
        super(t);
        loader = new ScannersListLoader(this);
    }

    @Override
    public void refreshAll() {
        SubscriptionView view = AppServices.subscriptions().scannersList();
        if (view != null && loader.isBusy()) {
            view.showProgress();
        }
        super.refreshAll();
    }

    @Override
    public String getModelName() {
        return "ScannersListTableModel";
    }

    @Override
    public void onClose() {
        SubscriptionView view = AppServices.subscriptions().scannersList();
        if (view != null && ScannerHelper.getInstance().getEntries() == null) {
            view.hideProgress();
        }
        loader.startListening();
    }

    /** Starts listening for the scanner list (onClose). */
    public void subscribe() {
        onClose();
    }

    public ListItem getRow(int index) {
        return getItems().getItem(index);
    }

    @Override
    public ListModelBase getModel() {
        return this;
    }

    @Override
    public void showStatus(String text) {
        SubscriptionView view = AppServices.subscriptions().scannersList();
        if (view != null) {
            view.showProgress();
            view.showMessage(text);
        }
    }

    @Override
    public RuleSetStore getRuleSetStore() {
        return ScannerHelper.getInstance();
    }

    public ScannersListLoader getLoader() {
        return loader;
    }

}
