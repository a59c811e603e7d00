/*
 * Feeds market-data records into a QuotesAdapter's rows and tells the data layer which fields to
 * request. The handler itself asks for FULL_FIELDS plus the adapter's column ids. The provider it
 * creates asks for SHORT_FIELDS plus the base ids from getRawRows. Records are applied on the host
 * UI thread. setAdapter retargets a shared handler to another adapter, and cachedItems stands in
 * for the column ids while no adapter is set.
 */
package app.activity.quotes;

import app.contract2.ContractDetailsOpener;

import control.Control;
import control.ControlProvider;
import control.Record;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import app.quotes.QuotesTableRow;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import app.watchlist.QuotePersistentItem;

public final class QuotesRecordHandler implements ControlProvider {

    public QuotesAdapter adapter;
    /**
     * Filled only by loadRows and read only when adapter is null; nothing here clears it.
     */
    public final List cachedItems = new ArrayList();
    public ControlProvider provider;
    public static final IntFlags SHORT_FIELDS;
    public static final IntFlags FULL_FIELDS;

    static {
        SHORT_FIELDS = new IntFlags(MarketDataField.FieldId19, MarketDataField.FieldId14, MarketDataField.FieldId18, MarketDataField.FieldId17,
                MarketDataField.FieldId23, MarketDataField.FieldId15, MarketDataField.FieldId16, MarketDataField.FieldId51, MarketDataField.FieldId565);
        FULL_FIELDS = new IntFlags(MarketDataField.FieldId19, MarketDataField.FieldId14, MarketDataField.FieldId17, MarketDataField.FieldId15,
                MarketDataField.FieldId16, MarketDataField.FieldId23, MarketDataField.FieldId18, MarketDataField.FieldId0, MarketDataField.FieldId48,
                MarketDataField.FieldId46, MarketDataField.FieldId51, MarketDataField.FieldId50, MarketDataField.FieldId53, MarketDataField.FieldId35,
                MarketDataField.FieldId470, MarketDataField.FieldId471, MarketDataField.FieldId162, MarketDataField.FieldId478, MarketDataField.FieldId184,
                MarketDataField.FieldId469, MarketDataField.FieldId565);
    }

    public QuotesRecordHandler(QuotesAdapter adapter) {
        this.adapter = adapter;
        this.provider = new ControlProvider() {
            @Override
            public IntFlags getConnection() {
                // A fresh copy per call, so adding the column ids never changes the shared
                // constant; with no adapter, cachedItems is used instead.
                IntFlags tResult = new IntFlags(SHORT_FIELDS);
                tResult.addAll(QuotesRecordHandler.this.adapter == null ? cachedItems : QuotesRecordHandler.this.adapter.getRawRows());
                return tResult;
            }

            @Override
            public void onRecord(final Record record) {
                // The adapter is read once before posting, so a later setAdapter does not redirect
                // this record.
                final QuotesAdapter current = QuotesRecordHandler.this.adapter;
                if (current == null) return;
                current.runOnHostUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (QuotesTableRow r : (List<QuotesTableRow>) current.getRows()) {
                            QuotePersistentItem item = r.getSource();
                            // Rows without a source item are skipped; only the first row whose
                            // item's conIdEx text equals the record's is updated, with the flag
                            // false, and deleted records are not removed on this path.
                            if (item == null || !CoreUtils.stringsEqual(record.getConIdEx(), item.getConIdExText())) continue;
                            r.setRecordAndNotify(record, false);
                            return;
                        }
                    }
                });
            }
        };
    }

    public QuotesAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(QuotesAdapter adapter) {
        this.adapter = adapter;
    }

    public void loadRows() {
        // Appends, so each call adds the adapter's ids again instead of replacing the earlier
        // ones.
        if (adapter != null) cachedItems.addAll(adapter.collectColumnIds());
    }

    public ControlProvider getRecordHandler() {
        return this.provider;
    }

    @Override
    public IntFlags getConnection() {
        IntFlags tResult = new IntFlags(FULL_FIELDS);
        QuotesAdapter adapter = this.adapter;
        tResult.addAll(adapter == null ? cachedItems : adapter.collectColumnIds());
        // FieldId228 is added only when extended fields are enabled, while the contract-details
        // attributes are merged in every time.
        if (Control.getInstance().getCacheManager().isExtendedFieldsEnabled()) {
            tResult.add(MarketDataField.FieldId228);
        }

        tResult.merge(ContractDetailsOpener.createAttributeSet());
        return tResult;
    }

    @Override
    public void onRecord(final Record record) {
        final QuotesAdapter adapter = this.adapter;
        if (adapter == null) return;
        adapter.runOnHostUiThread(new Runnable() {
            @Override
            public void run() {
                // A record with no matching row is dropped. Otherwise a deleted record removes its
                // row and any other record redraws it, and the lifecycle listener is called in
                // both cases.
                QuotesTableRow tRow = adapter.findRowByRecord(record);
                if (tRow == null) return;
                tRow.setRecordAndNotify(record, true);
                if (record.isDeleted()) {
                    adapter.removeRow(tRow);
                } else {
                    adapter.select(tRow);
                }
                adapter.notifyLifecycle();
            }
        });
    }

}
