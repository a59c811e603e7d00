package optionchain;

import app.compat.AndroidResources;
import app.shared.ui.table.Column;
import sab.gt.app.R;

/**
 * The puts column of the option chain's default layout (right of the strike).
 */
public class OptionChainPutColumn extends OptionChainSideColumn {

    public OptionChainPutColumn() {
        super("oc.put", false, AndroidResources.getString(R.string.PUTS));
    }

    public static Column createColumn() {
        return new OptionChainPutColumn();
    }
}
