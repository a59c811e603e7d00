/*
 * Defines the instrument column of the related-positions table, with fixed id "rp.sy", a width
 * from an integer resource and the INSTRUMENT caption. Cells show each row's display name and sort
 * in string order. The column reports the SYMBOL and UNDERLYING market-data fields as its inputs.
 */
package app.activity.contractdetails2;

import android.content.Context;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import sab.gt.app.R;
import app.sorting.ValueComparator;

public class RelatedPositionsSymbolColumn extends RelatedPositionTextColumn {

    /**
     * Read once from resources when the class loads.
     */
    public static final int SYMBOL_COLUMN_WIDTH = AndroidResources.getInteger(R.integer.related_positions_symbol_column_width);

    public static final Integer[] symbolFieldIds = new Integer[]{
            MarketDataField.SYMBOL, MarketDataField.UNDERLYING
    };

    public RelatedPositionsSymbolColumn() {
        super("rp.sy", SYMBOL_COLUMN_WIDTH, 3, AndroidResources.getString(R.string.INSTRUMENT));

        setCellLayout(R.layout.related_positions_symbol_text_cell);
        setCellTextId(R.id.TEXT);
        setHeaderLayout(R.layout.table_header_cell);
        setSortOrder(ValueComparator.STRING_ORDER);
    }

    @Override
    public String getCellContentDescription() {
        return "SYMBOL";
    }

    @Override
    public CharSequence formatText(RelatedPositionsTableRow row, Context context) {
        return row.getDisplayName();
    }

    @Override
    public Integer[] getFieldIds() {
        return symbolFieldIds;
    }


}
