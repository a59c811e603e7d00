package rowclick;

import app.partitioned.CymeRexRow;
import sab.gt.shared.activity.partitions.CymeRexRowType;

/**
 * Which portfolio rows a click leaves alone (CymeRexAdapter.onRowClick): a missing row, and the cash and metals
 * header rows, which only title the rows under them and have nothing to expand or open.
 */
public final class RowClickGuard {
    private RowClickGuard() {
    }

    public static boolean shouldIgnore(CymeRexRow row) {
        if (row == null) {
            return true;
        }
        CymeRexRowType type = row.getRowType();
        return type == CymeRexRowType.CASH_HEADER_ROW || type == CymeRexRowType.METALS_HEADER_ROW;
    }
}
