/*
 * Keeps recently visited contracts in a table keyed by conidex, capped at twelve records and
 * twelve rows per select. recordVisit opens a store, upserts one entry for an eligible contract,
 * trims to the cap and closes the store.
 */
package app.recent;

import android.content.Context;

import app.quabetec.ConidExRecordDatabase;
import app.quabetec.RecentRecord;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;

public class RecentVisitedStore extends ConidExRecordDatabase {

    public RecentVisitedStore(Context context) {
        super(context, "atwsRecentVisited", 5);
    }

    @Override
    public int getMaxRecords() {
        return 12;
    }

    @Override
    public int getSelectLimit() {
        return 12;
    }

    @Override
    public String getKeyColumn() {
        return "conidex";
    }

    @Override
    public String getDbTag() {
        return "RecentVisitedHelper";
    }

    @Override
    public RecentRecord createRecord(String symbol, String conidex, long lastUsed) {
         // The symbol argument is ignored, and the entry is built from conidex.
         return new RecentVisitedEntry(conidex, lastUsed);
    }

    @Override
    public String getTableName() {
        return "recentVisited";
    }

    /** Trims the store to its record cap (the oldest visits go). */
    public void cleanUp() {
        trimToMaxRecords();
    }

    /**
     * Stores visited contract in recent visited database
     */
    public static void recordVisit(Context context, ContractDescriptor d, SecType st) {
        final RecentVisitedStore rv = new RecentVisitedStore(context.getApplicationContext());
        RecentVisitedEntry entry = null;

        // Overnight contracts record nothing. Crypto is stored by its numeric conId as a string
        // and stock types by their descriptor; other types add no entry.
        if (!d.isOvernight()) {
            if (SecType.isCrypto(st)) {
                final String symbol = String.valueOf(d.getConId());

                entry = new RecentVisitedEntry(symbol, System.currentTimeMillis());
            } else if (st.isStockType()) {
                final String roSymbol = d.getDescriptor();
                
                entry = new RecentVisitedEntry(roSymbol, System.currentTimeMillis());
            }

            if (null != entry) {
                rv.insertOrUpdate(entry);
            }
        }

        // Trimming and closing run even when no entry was written.
        rv.trimToMaxRecords();
        rv.close();
    }
}
