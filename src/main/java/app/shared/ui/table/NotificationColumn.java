package app.shared.ui.table;

import android.view.View;

import app.contract.clarification.ContractClarificationUILogic;
import crypto.ContractClarificationOrigin;
import app.tablemodel.ListItem;

/**
 * Column of an inline notification row (the trades list's clarification header): the row's
 * clarification container shows the clarifications named by the row's key.
 */
public class NotificationColumn extends Column {

    @Override
    public ColumnBase createCell(View view) {
        return new NotificationCell(view);
    }

    /**
     * Cell filling the row's default clarification container. Its listener and key come from
     * ImageColumn.ImageItem rows, as for the order list's filter row.
     */
    public static class NotificationCell extends ColumnBase {
        public final ContractClarificationUILogic notificationBinder;

        public NotificationCell(View view) {
            super(view);
            // -1 selects the default clarification_container of the row layout.
            notificationBinder = new ContractClarificationUILogic(view, -1);
        }

        @Override
        public void updateValue(ListItem item) {
            // Other item types leave the recycled view's previous binding in place.
            if (item instanceof ImageColumn.ImageItem) {
                ImageColumn.ImageItem notificationItem = (ImageColumn.ImageItem) item;
                notificationBinder.setListener(notificationItem.getImage());
                notificationBinder.showClarifications(ListWrap.asList(notificationItem.getImageKey()), ContractClarificationOrigin.POSITION_LIST);
            }
        }
    }
}
