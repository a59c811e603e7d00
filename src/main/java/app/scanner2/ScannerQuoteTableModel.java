/*
 * Table model for one scanner's result rows, which also acts as the ScannerView for a
 * ScannerTableModelController. entry must be set through setEntry before getScanner or
 * getSelectedName is called. An entry that is not enabled exposes its ScannerContent, and an
 * enabled one exposes its label value.
 */
package app.scanner2;

import app.config.AppServices;
import app.rules.ContentItem;
import app.rules.ScannerContent;
import app.rules.ScannerLabel;
import app.rules.TextItem;
import app.shared.ui.table.RecordTableModel;
import app.tablemodel.ListModelBase;
import scanner.ScannerTableModelController;
import scanner.ScannerView;

public class ScannerQuoteTableModel extends RecordTableModel implements ScannerView {

    public final ScannerTableModelController selectionHelper;
    public TextItem entry;

    /**
     * Closing the model starts the controller's subscription and onRefresh drops all
     * subscriptions, so subscribe and unsubscribe map to these two.
     */
    @Override
    public void onClose() {
        selectionHelper.subscribe();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /** Subscribes the scanner's rows (onClose) / drops them (onRefresh), as the list states do. */
    public void subscribe() {
        onClose();
    }

    public void unsubscribe() {
        onRefresh();
    }

    public ScannerQuoteTableModel(ScannerTableAdapter table) {
        super(table);
        selectionHelper = new ScannerTableModelController(this);
    }

    @Override
    public String getModelName() {
        return "ScannerQuoteTableModel";
    }

    @Override
    public void onRefresh() {
        // The base refresh runs before the controller unsubscribes.
        super.onRefresh();
        selectionHelper.unsubscribeAll();
    }

    @Override
    public ListModelBase getModel() {
        return this;
    }

    @Override
    public ScannerContent getScanner() {
        return !entry.isEnabled() ? ((ContentItem) entry).getContent() : null;
    }

    @Override
    public void showDevices(String[] quotes) {
        ScannerQuoteHost host = AppServices.subscriptions().scannerQuotes();
        if (host != null) {
            host.showQuotes(quotes);
        }
    }

    public ScannerTableModelController getSelectionHelper() {
        return selectionHelper;
    }

    /**
     * Only notifies a registered listener; the rows themselves are unchanged.
     */
    @Override
    public void refresh() {
        if (getListener() != null) {
            getListener().notifyChange();
        }
    }

    @Override
    public String getSelectedName() {
        return entry.isEnabled() ? ((ScannerLabel) entry).getValue() : null;
    }

    public void setEntry(TextItem entry) {
        this.entry = entry;
    }
}
