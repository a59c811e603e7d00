/*
 * Base table column that draws one text cell per related positions row. Subclasses supply the
 * text, an optional color and the cell's content description. The column fixes the cell layout,
 * the text view id later read back through getIconRes, and string sort order. TextCellHolder finds
 * the text view once, then on each update applies the text and the row's color, falling back to
 * the default color.
 */
package app.activity.contractdetails2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import sab.gt.app.R;

import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.util.BaseUIUtil;
import app.shared.ui.table.WidthsProvider;

import app.sorting.ValueComparator;

import app.tablemodel.ListItem;

/**
 * Column that displays text for each related position row.
 */
public abstract class RelatedPositionTextColumn extends Column implements WidthsProvider {
    public RelatedPositionTextColumn(String title, int width, int padding, String... headers) {
        super(title, width, padding, R.id.COLUMN_0, headers);
        setActionId(R.layout.related_pos_text_cell);
        setIconRes(R.id.TEXT);
        setSortOrder(ValueComparator.STRING_ORDER);
    }

    public abstract String getCellContentDescription();

    public abstract CharSequence formatText(RelatedPositionsTableRow record, Context ctx);

    /**
     * Returning null keeps the cell's default color.
     */
    public Integer textColorFor(RelatedPositionsTableRow record, Context ctx) {
        return null;
    }

    @Override
    public ColumnBase createCell(final View view) {
        return new TextCellHolder(view, getCellContentDescription());
    }

    public class TextCellHolder extends ColumnBase {
        public final TextView valueView;

        public TextCellHolder(View rowContainer, String title) {
            super(rowContainer);
            // getIconRes returns the R.id.TEXT id set in the constructor, so this looks up that
            // view from the row container.
            valueView = (TextView) BaseUIUtil.findViewInAncestors(rowContainer, getIconRes());
            // The cell's default color is used as the text color, both here and when a row gives
            // no color.
            valueView.setTextColor(getDefaultColor());
            BaseUIUtil.setDescriptionByMode(valueView, null, title);
        }

        @Override
        public void updateValue(ListItem item) {
            // Items of any other type leave the cell unchanged.
            if (item instanceof RelatedPositionsTableRow) {
                RelatedPositionsTableRow record = (RelatedPositionsTableRow) item;
                valueView.setText(formatText(record, valueView.getContext()));
                Integer color = textColorFor(record, valueView.getContext());
                valueView.setTextColor(color != null ? color : getDefaultColor());
            }
        }
    }
}
