/*
 * Defines the ask column of the option chain table, whose cell shows two values for either the
 * call or the put leg of a row. create() builds the column and sets the option cell layout as its
 * action. createViewHolder() returns a holder whose applyRowColors() fills and colours both texts
 * from the row each time it is bound.
 */
package app.optionchain;

import android.view.Gravity;
import android.view.View;

import app.compat.AndroidResources;
import control.SecurityEventType;
import app.flags.MarketDataField;
import com.raltara.ContractStateHost;
import app.optionchain2.OptionChainHelper;
import sab.gt.app.R;
import sab.gt.shared.activity.combo.OptionChainRow;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;

public class AskColumn extends BaseOptionColumn {

    /**
     * Read once from resources when the class loads; create() uses it as the column weight.
     */
    public static final int sideColumnWeight = AndroidResources.getInteger(R.integer.side_column_weight);


    public AskColumn(int weight) {
        super("oc.a", weight, Gravity.END, 0, AndroidResources.getString(R.string.ASK));
        // Applies the table defaults before create() replaces the action with the cell layout.
        initialize();
    }

    static public Column create() {

        final Column column = new AskColumn(sideColumnWeight);
        column.setActionId(R.layout.option_chain_text_cell);
        return column;

    }


    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FieldId5, MarketDataField.FieldId6};
    }

    /**
     * Creates the cell view holder for the call or put side.
     */
    @Override
    public ColumnBase createViewHolder(View view, boolean call, ContractStateHost host) {
        return new OptionChainRowViewHolder(view, call, host) {

            @Override
            public void applyRowColors(OptionChainRow optionChainRow, int defaultColor, int otherColor) {
                int red = defaultColor;
                int green = otherColor;

                // True only when this side's leg (call or put) has BUY selected; both texts then
                // use buyColor instead of the passed colours.
                boolean sideSelected = optionChainRow.sideFor(call).getSelectedSide() == SecurityEventType.BUY;
                primaryText.setText(CoreUtils.sanitize(optionChainRow.getBid(call)));
                primaryText.setTextColor(sideSelected ? buyColor : red);

                // The formatted value is computed once and used for both the accessibility
                // description and the secondary text, so the two always match.
                String number = formatNumber(optionChainRow.getAsk(call));
                BaseUIUtil.setDescriptionByMode(view, number, "OPTION_CHAIN_ASK_COLUMN");
                secondaryText.setText(number);
                secondaryText.setTextColor(sideSelected ? buyColor : green);
                OptionChainHelper.colorRow(optionChainRow, call, view, host);

            }

        };

    }

}
