package sab.gt.activity.quotes.edit;

import app.tablemodel.LoginListItem;
import app.watchlist.QuotePersistentItem;
import columns.keyed.KeyedItem;

/**
 * A row of the watchlist editor: one instrument of the watchlist, checked when marked for removal.
 * Its key is the instrument's temporary id, which the editor passes in and out.
 */
public class QuoteEditRow extends LoginListItem implements KeyedItem {
    private boolean m_checked;

    public QuoteEditRow(QuotePersistentItem item, boolean checked) {
        super(item);
        m_checked = checked;
    }

    @Override
    public String getKey() {
        return dataSource.getTempId();
    }

    /** A hidden instrument of the watchlist (shown as a blank row). */
    public boolean isHiddenRow() {
        return dataSource.isHidden();
    }

    @Override
    public boolean isChecked() {
        return m_checked;
    }

    @Override
    public void setChecked(boolean checked) {
        m_checked = checked;
    }
}
