package app.shared.ui.table;

/**
 * The symbol column of a scanner quote row: the record's symbol in the row's symbol view, shrunk
 * to fit its share of the row.
 */
public class SymbolColumn extends PercentWidthColumn {

    public static final int WIDTH_PERCENT = 35;

    public SymbolColumn() {
        super("q.sym", WIDTH_PERCENT);
    }
}
