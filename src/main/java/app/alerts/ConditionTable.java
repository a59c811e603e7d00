/*
 * Defines a table column whose cells show a colored badge and a detail text for each row.
 */
package app.alerts;

import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.tablemodel.ListItem;
import orders.list.LiveOrder;
import res.StringIds2;
import res.ViewIds;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;

public class ConditionTable extends Column {

    /**
     * Looks up the badge and detail views once, when the cell is created, so updateValue does no
     * view lookups.
     */
    public static class ConditionRowHolder extends ColumnBase {

        public final TextView badge;
        public final TextView detail;

        public ConditionRowHolder(View view) {
            super(view);
            badge = (TextView) view.findViewById(ViewIds.badgeText);
            detail = (TextView) view.findViewById(ViewIds.detailText);
        }

        @Override
        public void updateValue(ListItem listItem2) {
            // Only LiveOrder rows that are not selected are painted. Other items and selected rows
            // leave both views as they were, so they keep whatever was drawn last.
            if ((listItem2 instanceof LiveOrder) && !listItem2.isSelected()) {
                LiveOrder liveOrder2 = ((LiveOrder) listItem2);
                badge.setBackgroundColor(liveOrder2.getBadgeBackgroundColor());
                badge.setTextColor(liveOrder2.getBadgeTextColor());
                badge.setText(liveOrder2.getNegationPrefix());
                detail.setText(liveOrder2.getTicker());
            }
        }
    }

    public ConditionTable() {
        // Column with a single header title taken from resources; its cells are built by
        // createCell.
        super(100, 3, ViewIds.conditionColumn, new String[]{AndroidResources.getString(StringIds2.conditionColumnTitle)});
    }

    @Override
    public ColumnBase createCell(View view) {
        return new ConditionRowHolder(view);
    }
}
