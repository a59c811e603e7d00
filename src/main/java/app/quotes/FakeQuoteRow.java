package app.quotes;

import control.ControlProvider;

import utils.MessageUtils;

/**
 * Placeholder row with no persisted quote; it reports itself expandable without an expander but carries
 * no title, description or record updates.
 */
public class FakeQuoteRow extends QuotesTableRow {
    public FakeQuoteRow() {
        super(null);
    }

    /** The aux row of a table (isSelected: the adapters bind it with the placeholder holder, not as a quote). */
    @Override
    public boolean isSelected() {
        return true;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public boolean hasExpander() {
        return false;
    }

    @Override
    public void setExpanded(boolean expanded) {
        // Expanding this row is never expected, so the call is only logged.
        MessageUtils.logException(new Exception("FAKE ROW EXPAND!"));
    }

    @Override
    public String getSourceTitle() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void updateRecordState(ControlProvider controlProvider, boolean flag) {
    }
}
