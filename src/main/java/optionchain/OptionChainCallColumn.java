package optionchain;

import app.compat.AndroidResources;
import app.shared.ui.table.Column;
import sab.gt.app.R;

/**
 * The calls column of the option chain's default layout (left of the strike).
 */
public class OptionChainCallColumn extends OptionChainSideColumn {

    public OptionChainCallColumn() {
        super("oc.call", true, AndroidResources.getString(R.string.CALLS));
    }

    public static Column createColumn() {
        return new OptionChainCallColumn();
    }
}
