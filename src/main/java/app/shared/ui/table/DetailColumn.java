/*
 * A single-valued column that shows a DetailItem's detail text, sorted as strings. Its DetailCell
 * puts the text on the symbol line and puts either the item's summary or nothing on the exchange
 * line.
 */
package app.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.compat.AndroidResources;
import res.AppLimits;
import res.StringIds2;
import res.ViewIds;
import app.sorting.ValueComparator;
import app.tablemodel.ListItem;
import text.CoreUtils;

public abstract class DetailColumn extends Column {
    public DetailColumn(String preferenceKey, int id) {
        // This is the five-argument Column constructor, so the int argument becomes the column
        // weight and preferenceId stays -1; no saved index is loaded or stored.
        super(preferenceKey, id, Gravity.LEFT, ViewIds.TEXT_HEADER,
                AndroidResources.getString(StringIds2.DEFAULT_STRING)
        );

        setActionId(AppLimits.DETAIL_ACTION_ID);
        setDefaultIndex(AppLimits.DEFAULT_INDEX);
        setSortOrder(ValueComparator.STRING_ORDER);
    }

    @Override
    public String getValueText() {
        return AndroidResources.getString(StringIds2.DEFAULT_STRING);
    }

    @Override
    public ColumnBase createCell(View view) {
        return new DetailCell(view);
    }

    @Override
    public Object getDetailValue(ListItem entry) {
        // Selected entries and entries that are not DetailItems give null; otherwise the result is
        // the sanitized detail text.
        if(entry instanceof DetailItem && !entry.isSelected()) {
            DetailItem detailItem = (DetailItem) entry;
            return new StringBuilder(CoreUtils.sanitize(detailItem.getDetailText())).toString();
        }

        return null;
    }

    public static class DetailCell extends SymbolExchangeViewHolder {

        public DetailCell(View view) {
            super(view);
        }

        @Override
        public void updateValue(ListItem item) {
            // Other items, and selected ones, leave the cell as it was last bound.
            if (item instanceof  DetailItem && !item.isSelected()) {
                DetailItem detailItem = (DetailItem) item;

                setSymbolText(detailItem.getDetailText());
                setSymbolColor(getDefaultColor());
                // Items with legs drop the exchange line. Other items show the summary there.
                if (item.hasLegs()) {
                    setExchangeVisibility(View.GONE);
                }else {
                    setExchangeVisibility(View.VISIBLE);
                    setExchangeText(detailItem.getSummary(getViewContext()));
                }
            }
        }
    }
}
