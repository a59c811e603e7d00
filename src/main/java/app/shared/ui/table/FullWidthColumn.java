/*
 * Column whose cell stretches the full_width_value view to the display width in pixels and never
 * changes its content on update.
 */
package app.shared.ui.table;

import android.view.View;
import android.view.ViewGroup;

import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;
import res.ViewIds;

public class FullWidthColumn extends Column {




    @Override
    public ColumnBase createCell(View convertView) {
        // This is the whole display width from the display metrics, not the width of the parent
        // view.
        int width = BaseUIUtil.getDisplayMetricsFor(convertView.getContext()).widthPixels;
        View valueView = convertView.findViewById(ViewIds.full_width_value);

        // When the view is missing, no width is set and the holder wraps null.
        if (valueView != null) {
            ViewGroup.LayoutParams params = valueView.getLayoutParams();
            params.width = width ;
        }
        return new ColumnBase(valueView) {
            @Override
            public void updateValue(ListItem value) {

            }
        };
    }
}
