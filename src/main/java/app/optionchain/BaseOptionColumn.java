package app.optionchain;

import app.shared.ui.table.Column;

import android.view.View;

import com.raltara.ContractStateHost;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.RecordColumn2;

/**
 * Option column whose cells are built per side, call or put, against a host that supplies theme
 * colour flags.
 */
public abstract class BaseOptionColumn extends RecordColumn2 {


    public BaseOptionColumn(String id, int weight, int gravity, int resId, String... labels) {
        super(id, weight, gravity, resId, labels);
    }

    /**
     * Starts the column with the table's defaults (Column.applyDefaults: the default action, no icon);
     * create() then sets the option cell layout as the action.
     */
    public final void initialize() {
        Column.applyDefaults(this);
    }

    public abstract ColumnBase createViewHolder(View view, boolean call, ContractStateHost host);

    @Override
    public ColumnBase createCell(View view) {
        // A default cell is built as the put side with a host that answers 0 for every attribute.
        return createViewHolder(view, false, new ContractStateHost() {
            @Override
            public int flagFor(int attrRes) {
                return 0;
            }
        });
    }

}
