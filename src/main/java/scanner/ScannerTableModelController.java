/*
 * Drives the scanner list. subscribe asks Control for scanner data with scanListener as the
 * callback. Group and string results are loaded into the model on the UI thread, and each loaded
 * record then gets scanCallback so its later updates refresh its row. The model is taken from the
 * view once, in the constructor. The subscribed flag makes repeated subscribe calls send nothing
 * until unsubscribe clears it.
 */
package scanner;

import amc.table.ListState;

import app.rules.GroupListener;
import app.rules.RecordListener;
import app.rules.ScannerRecord;
import app.strings.UiStrings;
import app.tablemodel.ItemVector;
import app.tablemodel.ListItem;
import app.tablemodel.ListModelBase;
import app.tablemodel.LoginListItem;
import app.tablemodel.NamedItem;

import control.Control;
import control.OrderTicket;

import java.util.List;

import utils.MessageUtils;

public class ScannerTableModelController {

    public final ListModelBase model;
    public final ScannerView view;

    /**
     * filterText and filterKey start empty and then hold the filter and type passed to the latest
     * loadRows.
     */
    public String filterText = "";
    /**
     * Held here only; subscribe reads the selected name from the view, not from this field.
     */
    public String selectedName;
    public String filterKey = "";

    /**
     * True from a subscribe call until unsubscribe runs; while it is set, subscribe does nothing.
     */
    public boolean subscribed = false;

    /**
     * When the model is valid, the row holding the updated record is refreshed through removeRow;
     * otherwise row 0 is refreshed. Both are posted through view.runOnUi rather than run on the
     * calling thread.
     */
    public RecordListener scanCallback = new RecordListener() {

        @Override
        public void onRecord(final ScannerRecord scanData) {
            if (model.isValid()) {
                view.runOnUi(new Runnable() {
                    public void run() {
                        removeRow(scanData);
                    }
                });
            } else {
                view.runOnUi(new Runnable() {
                    public void run() {
                        model.refreshRow(0);
                    }
                });
            }
        }

    };

    public final GroupListener scanListener = new GroupListener() {

        @Override
        public void onGroup(final String filter, final String type,
                            final List records)
        {
            // Every listener callback hands its data to view.runOnUi before touching the model.
            view.runOnUi(new Runnable() {
                public void run() {
                    loadRows(filter, type, records);
                }
            });
        }

        @Override
        public void onStrings(final String[] strings) {
            view.runOnUi(new Runnable() {
                public void run() {
                    loadDevices(strings);
                }
            });
        }
    };

    public ScannerTableModelController(ScannerView view) {
        this.view = view;
        this.model = this.view.getModel();
        // The list shows the loading text from construction until rows or an empty message arrive.
        model.setState(ListState.LOADING, UiStrings.get(UiStrings.LOADING_KEY));
    }

    public String getFilterText() {
        return filterText;
    }

    public String getSelectedName() {
        return selectedName;
    }

    public void setSelectedName(String name) {
        selectedName = name;
    }

    public String getFilterKey() {
        return filterKey;
    }

    /**
     * Refreshes rather than removes. It finds the first row whose control record is the same
     * object as scanData (identity, not equals) and refreshes that index. When no row matches,
     * nothing happens.
     */
    public final void removeRow(OrderTicket scanData) {
        // searching for the record in the current row set
        ItemVector items = model.getItems();

        int cnt = items.size();
        for (int i = 0; i < cnt; i++) {
            // Every item must be a LoginListItem, as this cast requires.
            LoginListItem row = (LoginListItem) items.elementAt(i);
            if (row.getControlRecord() == scanData) {
                model.refreshRow(i);
                break;
            }
        }
    }

    /**
     * Replaces all items with one selected NamedItem per device string, refreshes model and view,
     * then passes the same array to view.showDevices. An empty array leaves the list empty.
     */
    public final void loadDevices(String[] devices) {
        ItemVector items = model.getItems();
        items.removeAllElements();
        for (String item : devices) {
            ListItem li = new NamedItem(item);
            li.setSelected(true);
            items.add(li);
        }
        model.refreshAll();
        view.refresh();
        view.showDevices(devices);
    }

    public final void loadRows(String filter, String type, List<ScannerRecord> records) {
        filterText = filter;
        filterKey = type;

        ItemVector items = model.getItems();
        items.removeAllElements();

        int cnt = records.size();
        for (int i = 0; i < cnt; i++) {
            ScannerRecord item = records.get(i);
            ScannerRow row = new ScannerRow(item);
            items.add(row);
        }
        // The state is set to EMPTY with the no-rows text before refreshAll, whatever cnt is.
        model.setState(ListState.EMPTY,
            UiStrings.get(UiStrings.NO_ROWS_KEY));
        model.refreshAll();
        view.refresh();

        // Listeners are attached only after the model and view are refreshed, so an update
        // arriving through scanCallback finds its row already in the list.
        for (int i = 0; i < cnt; i++) {
            ScannerRecord item = records.get(i);
            item.setListener(scanCallback);
        }
    }

    public final void showEmptyMessage(final String message) {
        view.runOnUi(new Runnable() {
            public void run() {
                // The state message is set before the items are cleared, and both steps run on the
                // UI thread.
                model.setState(ListState.EMPTY, message);
                model.clearItems();
            }
        });
    }

    public void subscribe() {
        if (MessageUtils.hasExtLog()) {
            MessageUtils.logInfo("ScannerTableModel: subscribing [m_subscribed=" + subscribed
                + "]");
        }
        // Uses the view's current scanner when there is one; otherwise it requests a scanner by
        // the view's selected name. In both cases the list shows the loading text and the flag is
        // set at once, without waiting for a reply.
        if (!subscribed) {
            if (view.getScanner() != null) {
                Control.getInstance().sendInfoCommand(view.getScanner(), scanListener);
            } else {
                Control.getInstance().requestScanner(view.getSelectedName(), scanListener);
            }
            showEmptyMessage(UiStrings.get(UiStrings.LOADING_KEY));
            subscribed = true;
        }
    }

    public void unsubscribeAll() {
        unsubscribe(true);
    }

    public void unsubscribe(boolean sendMessage) {
        if (MessageUtils.hasExtLog()) {
            MessageUtils.logInfo("ScannerTableModel: unsubscribing [m_subscribed="
                + subscribed + "; sendMessage=" + sendMessage + "]");
        }
        // The cancel is sent only when a subscription is live and sendMessage is true. The flag is
        // cleared in every case, so unsubscribe(false) just forgets the subscription locally.
        if (subscribed) {
            if (sendMessage)
                Control.getInstance().cancelAccountInfo();
        }
        subscribed = false;
    }
}
