/*
 * A right-aligned column that shows the token of scanner rows. Its cells use ViewIds.TOKEN_HEADER
 * and a max length of 25, and take their status code from the scanner record.
 */
package app.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import control.OrderTicket;
import res.ViewIds;
import app.rules.ScannerRecord;
import app.shared.util.BaseUIUtil;
import scanner.ScannerRow;
import app.tablemodel.ListItem;

public class TokenColumn extends Column {

    public TokenColumn() {
        // Weight 25 and a single empty value, so the header text is empty.
        super(25, Gravity.RIGHT | Gravity.END, ViewIds.INDEX_HEADER_ID, "");
    }

    @Override
    public TokenCell createCell(View view) {
        return new TokenCell(view, ViewIds.TOKEN_HEADER);
    }

    public static class TokenCell extends ColorizedColumn {

        public TokenCell(View view, int columnKey) {
            super(view, columnKey, 25);
        }

        @Override
        public String getValue(ListItem item) {
            // The record is cast to ScannerRecord; rows that are not scanner rows show an empty
            // string.
            return !(item instanceof ScannerRow) ? "" :
                    ((ScannerRecord) ((ScannerRow) item).record()).getToken();
        }

        @Override
        public int getValueType(ListItem item) {
            // Unselected scanner rows get a status code from their record, security type and
            // editability; all others get 3, as in ColumnViewHolder.
            if(item instanceof ScannerRow && !item.isSelected()) {
                ScannerRow scannerRow = (ScannerRow) item;
                OrderTicket record = (ScannerRecord) scannerRow.record();
                return BaseUIUtil.getOrderStatusCode(
                        record,
                        record.getSecType(),
                        scannerRow.isEditable());
            }
            return 3;
        }
    }
}
