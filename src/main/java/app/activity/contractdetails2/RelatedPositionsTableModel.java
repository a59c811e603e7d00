/*
 * Table model holding one row per related position id parsed from a filter string. setFilter
 * rebuilds the rows and, when the model is active, subscribes them. saveRecords subscribes each
 * row for the current column ids and sends the records in one batch. clearRows detaches the rows,
 * optionally unsubscribing and removing them. Row changes are redrawn on the UI thread through the
 * listener. onClose, refreshIfActive and refreshAsyncWith run the subscribe or clear steps on the
 * UI or platform thread.
 */
package app.activity.contractdetails2;

import com.connection.fix.FixUtils;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import app.flags.MarketDataField;

import app.tablemodel.ItemVector;

import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.TableController;

import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.StringHelper;

/**
 * Manages subscriptions for related positions rows and keeps the data fresh.
 */
public class RelatedPositionsTableModel extends RecordTableModel {
    /**
     * Row id field, appended to every column id list built for the rows.
     */
    public static final int ROW_ID_COLUMN = MarketDataField.ROW_ID;

    public boolean active;
    /**
     * Set by saveRecords when rows exist and reset by clearRows; refreshIfActive does nothing
     * while it is set.
     */
    public boolean dirty;
    public List columnIds;
    public String filterText;

    public RelatedPositionsTableModel(RelatedPositionsHeaderRow listener) {
        super(listener);
        columnIds = buildColumns(listener);
    }

    @Override
    public String getModelName() {
        return "RelatedPositionsTableModel";
    }

    @Override
    public void onClose() {
        BaseUIUtil.runOnUiOrPlatform(this::saveRecords);
    }

    @Override
    public void setListener(TableController listener) {
        super.setListener(listener);
        if (listener != null) {
            columnIds = buildColumns((RelatedPositionsHeaderRow) listener);
        }
    }

    public void setActive(boolean value) {
        active = value;
    }

    /**
     * Column ids come from the listener's table model with the row id appended, so each row's
     * subscription asks for the row id too.
     */
    public final List buildColumns(RelatedPositionsHeaderRow listener) {
        List columns = listener.getTableModel().getColumnIds();
        columns.add(ROW_ID_COLUMN);
        return columns;
    }

    public final void applyRow(RelatedPositionsTableRow record) {
        TableController controller = getListener();
        if (controller != null) {
            controller.redrawRow(record);
        }
    }

    public final void refreshRows(boolean detach) {
        clearRows(detach);
    }

    public void setFilter(String value, boolean apply) {
        String oldValue = filterText;
        // The same filter as before changes nothing.
        if (CoreUtils.stringsEqual(value, oldValue)) {
            return;
        }
        filterText = value;
        // Replacing an earlier non-empty filter in an active model unsubscribes the old rows.
        // clearRows resets filterText to null, so it is assigned again.
        if (apply && active && CoreUtils.isNotEmpty(oldValue)) {
            clearRows(true);
            filterText = value;
        }
        ItemVector items = getItems();
        items.clear();
        // For example, a filter of three ids joined by the record separator yields three rows,
        // each already subscribed for its default field.
        for (String id : (List<String>) splitFilter(value)) {
            items.add(new RelatedPositionsTableRow(this, id));
        }
        refreshAll();
        if (apply && active) {
            saveRecords();
        }
    }

    public void onRowChanged(RelatedPositionsTableRow record) {
        runOnUi(() -> applyRow(record));
    }

    /**
     * A null or empty filter gives an empty list, so no rows are built.
     */
    public List splitFilter(String filter) {
        boolean notEmpty = CoreUtils.isNotEmpty(filter);
        List list;
        if (notEmpty) {
            list = StringHelper.splitToList(filter, FixUtils.recordSeparator);
        } else {
            list = new ArrayList();
        }
        return list;
    }

    /**
     * Walks the rows from last to first. A row's record joins the batch only when its
     * subscribeListener returned true, and nothing is sent if none did.
     */
    public final void saveRecords() {
        ItemVector items = getItems();
        if (!items.isEmpty()) {
            dirty = true;
            List records = new ArrayList();
            for (int i = items.size() - 1; i >= 0; i--) {
                RelatedPositionsTableRow row = (RelatedPositionsTableRow) items.getItem(i);
                row.updateColumns(columnIds);
                Record record = row.saveRecord();
                if (record != null) {
                    records.add(record);
                }
            }
            if (!records.isEmpty()) {
                Control.getInstance().sendRecordList(records);
            }
        }
    }

    /**
     * Every row's own listener is removed. With unsubscribe true, the default-field subscription
     * is dropped as well, all records are sent and the rows are removed. With false, the rows stay
     * for a later saveRecords.
     */
    public final void clearRows(boolean unsubscribe) {
        dirty = false;
        List records = new ArrayList();
        ItemVector items = getItems();
        for (int i = items.size() - 1; i >= 0; i--) {
            RelatedPositionsTableRow row = (RelatedPositionsTableRow) items.getItem(i);
            Record record = row.detachRecord(unsubscribe);
            if (unsubscribe) {
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            Control.getInstance().sendRecordList(records);
        }
        filterText = null;
        if (unsubscribe) {
            items.clear();
        }
        TableController listener = getListener();
        if (listener != null) {
            listener.notifyDataSetChanged();
        }
    }

    /**
     * Subscribes again only when the model is active and its rows are not already saved.
     */
    public void refreshIfActive() {
        if (active && !dirty) {
            onClose();
        }
    }

    public void refreshAsyncWith(boolean hide) {
        BaseUIUtil.runOnUiOrPlatform(() -> refreshRows(hide));
    }
}
