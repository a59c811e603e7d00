/*
 * Table column for key "q.sy" whose width is a resource-defined percentage, read once into a
 * static constant.
 */
package app.activity.quotes;

import app.compat.AndroidResources;

import sab.gt.app.R;
import app.shared.ui.table.PercentWidthColumn;

public class ContractColumn extends PercentWidthColumn {

    public static final int COLUMN_WIDTH_PERCENT = AndroidResources.getInteger(R.integer.contract_column_width_percent);

    public ContractColumn() {
        super("q.sy", COLUMN_WIDTH_PERCENT);
    }

}
