package app.portfolio.columns;

/**
 * Base of the portfolio position columns whose value comes from a market data field: the cell
 * shows the position's text (or its record's, for child rows) in the text view with the given id.
 */
public abstract class PortfolioColumn extends TextColumn {

    public PortfolioColumn(String id, int headerTag, int textViewId, String... captions) {
        super(id, headerTag, textViewId, captions);
    }

    /** The market data fields the column shows. */
    public abstract Integer[] marketDataFields();

    /** The fields to subscribe for this column (the market data fields it shows). */
    public Integer[] getFieldIds() {
        return marketDataFields();
    }

    /** Id of the cell's text view. */
    public int textViewId() {
        return getHeaderId();
    }

    public int cellWeight() {
        return getWeight();
    }

    /** Short label of the column: its caption. */
    public String caption() {
        return getCurrentValue();
    }

    /** Long label of the column (column chooser); the caption unless a column has a longer one. */
    public String fullName() {
        return caption();
    }
}
