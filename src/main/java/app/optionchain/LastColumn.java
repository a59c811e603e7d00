/*
 * Defines the last column of the option chain table, a side cell for the call or put leg. Its view
 * holder shows a sanitized primary value in the default colour and, below it, the open interest,
 * coloured by a resource that BaseUIUtil derives from two row values.
 */
package app.optionchain;

import android.view.Gravity;
import android.view.View;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import com.raltara.ContractStateHost;
import app.optionchain2.OptionChainHelper;
import sab.gt.app.R;
import sab.gt.shared.activity.combo.OptionChainRow;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;

public class LastColumn extends BaseOptionColumn {

    /**
     * Read once at class load from the side-column weight resource.
     */
    public static final int sideColumnWeight = AndroidResources.getInteger(R.integer.side_column_weight);


    public LastColumn(int weight) {
        super("oc.l", weight, Gravity.END, 0, AndroidResources.getString(R.string.LAST));
    }

    static public Column create() {
        final Column column = new LastColumn(sideColumnWeight);
        column.setActionId(R.layout.option_chain_text_cell);
        return column;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                MarketDataField.FieldId0,
                MarketDataField.FieldId1
        };
    }

    /**
     * Creates the cell view holder for the call or put side.
     */
    @Override
    public ColumnBase createViewHolder(View view, boolean call, ContractStateHost host) {
        return new OptionChainRowViewHolder(view, call, host) {

            @Override
            public void applyRowColors(OptionChainRow optionChainRow, int defaultColor, int otherColor) {

                // Both values are read once, so the colour lookup and the secondary text use the
                // same openInterest string.
                final String vega = optionChainRow.getVega(call);
                final String openInterest = optionChainRow.getOpenInterest(call);
                // The colour depends on both strings and on the holder's context2.
                int textColor = BaseUIUtil.getValueColorRes(vega, openInterest, context2);
                // The sanitized value serves as both the accessibility description and the primary
                // text.
                String number = CoreUtils.sanitize(optionChainRow.getTheta(call));
                BaseUIUtil.setDescriptionByMode(view, number, "OPTION_CHAIN_LAST_COLUMN");

                primaryText.setTextColor(defaultColor);
                primaryText.setText(number);

                secondaryText.setText(CoreUtils.sanitize(openInterest));
                secondaryText.setTextColor(textColor);
                OptionChainHelper.colorRow(optionChainRow, call, view, host);

            }

        };

    }

}
