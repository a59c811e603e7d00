package sab.gt.activity.quotes.edit;

import app.shared.persistent.QuotePagePersistentItem;
import app.tablemodel.ListItem;
import columns.keyed.KeyedItem;
import text.CoreUtils;

/**
 * A row of the watchlist tab editor: one watchlist page, checked when marked for deletion. Its key
 * is the page id, or the name of a page without one (as QuoteTabEditActivity lists the pages).
 */
public class QuotesPageItem extends ListItem implements KeyedItem {
    private final QuotePagePersistentItem m_page;
    private boolean m_checked;

    public QuotesPageItem(QuotePagePersistentItem page, boolean checked) {
        m_page = page;
        m_checked = checked;
    }

    public QuotePagePersistentItem getPage() {
        return m_page;
    }

    @Override
    public String getKey() {
        return CoreUtils.isEmpty(m_page.getId()) ? m_page.getName() : m_page.getId();
    }

    public String getDisplayName() {
        return m_page.getName();
    }

    public String getSubtitle() {
        return m_page.getSubtitle();
    }

    @Override
    public boolean isChecked() {
        return m_checked;
    }

    @Override
    public void setChecked(boolean checked) {
        m_checked = checked;
    }

    @Override
    public String toString() {
        return "QuotesPageItem[" + getKey() + (m_checked ? ", checked" : "") + "]";
    }
}
