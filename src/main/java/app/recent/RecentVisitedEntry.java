/*
 * A recent record with an empty first field, whose getSymbol reports getConidex().
 */
package app.recent;

import app.quabetec.RecentRecord;

public class RecentVisitedEntry extends RecentRecord {

    public RecentVisitedEntry(String symbol, long lastUsed) {
        super("", symbol, lastUsed);
    }

    @Override
    public String getSymbol() {
        return getConidex();
    }

}
