package app.shared.ui.table;

/**
 * The screen a table adapter lives in (its ActivityHost), as the portfolio table's host interface
 * (PortfolioTableContext) extends it.
 */
public interface TableContext extends ActivityHost {
}
