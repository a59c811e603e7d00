/*
 * Defines a table column that shows an error message across a fixed share of the screen width.
 * createCell builds an ErrorViewHolder at 90 percent of the display width. Bound to a NamedItem it
 * shows the item's name sized to that width; for any other item it hides the whole container.
 */
package app.shared.ui.table;

import android.util.DisplayMetrics;
import android.view.View;

import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;
import app.tablemodel.NamedItem;
import res.ViewIds;

public class ErrorColumn extends Column {
    
    public ErrorColumn() {
        super(90, 3, ViewIds.error_cell, new String[]{"error"});
    }    
    
    @Override
    public int getHeaderId() {
        return -1;
    }

    @Override
    public ColumnBase createCell(View view) {
        return new ErrorViewHolder(view, 90);
    }

    public class ErrorViewHolder extends ColumnBase {

        public int columnWidth;
        public TextRowHolder messageText;
        public View container;

        public ErrorViewHolder(View view, int widthPercentage) {
            super(view);
            
            final DisplayMetrics displayMetrics = BaseUIUtil.getDisplayMetricsFor(view.getContext());

            // For example a 1080 px wide screen at 90 percent gives 1080 * 90 / 100 = 972 px;
            // integer division truncates the result.
            this.columnWidth = displayMetrics.widthPixels * widthPercentage / 100;
            
            // getValue returns null because updateValue sets the message text itself; this holder
            // only supplies the value view.
            messageText = new TextRowHolder(view, ViewIds.error_text) {
                @Override
                public String getValue(ListItem ei) {
                    return null;
                }
            };

            container = view.findViewById(ViewIds.error_container);
                        
        }

        @Override
        public void updateValue(final ListItem item) {
            if (item instanceof NamedItem) {
                NamedItem ni = (NamedItem) item;
                // The text size is fitted to columnWidth before the text is set, so long messages
                // shrink to the column.
                BaseUIUtil.setTextAutoSize(messageText.getValueView(), ni.getName(), columnWidth);
                messageText.getValueView().setText(ni.getName());
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }

        }
    }

}
