/*
 * Defines the bid column of the option chain table, a side cell for the call or put leg. Its view
 * holder fills two texts from the row and switches both to redColor when the leg has SELL
 * selected. Selecting a row in this column is routed to the owner of the list's adapter, which
 * places an order for that position.
 */
package app.optionchain;

import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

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

public class BidColumn extends BaseOptionColumn {

    /**
     * Read once at class load from the shared side-column weight resource.
     */
    public static final int sideColumnWeight = AndroidResources.getInteger(R.integer.side_column_weight);


    public BidColumn(int weight) {
        super("oc.b", weight, Gravity.END, 0, AndroidResources.getString(R.string.BID));
    }

    static public Column create() {

        final Column column = new BidColumn(sideColumnWeight);
        column.setActionId(R.layout.option_chain_text_cell);
        return column;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FieldId3, MarketDataField.FieldId4};
    }

    /**
     * Creates the cell view holder for the call or put side.
     */
    @Override
    public ColumnBase createViewHolder(final View view, final boolean call, ContractStateHost host) {
        return new OptionChainRowViewHolder(view, call, host) {

            @Override
            public void setRowSelected(final ListView listView, int position, boolean selected) {
                // Assumes the list is backed by a SideCellAdapter; any other adapter makes this
                // cast throw ClassCastException.
                OptionChainTableAdapter.SideCellAdapter adapter = (OptionChainTableAdapter.SideCellAdapter) listView.getAdapter();
                // The owner gets placeOrder(position, selected, true); AskColumn and LastColumn do
                // not override setRowSelected.
                adapter.getOwner().placeOrder(position, selected, true);
            }

            @Override
            public void applyRowColors(OptionChainRow optionChainRow, int defaultColor, int otherColor) {
                int red = defaultColor;
                int green = otherColor;
                // With SELL on this side both texts take redColor; otherwise the primary text
                // takes defaultColor and the secondary text takes otherColor.
                boolean sideSelected = optionChainRow.sideFor(call).getSelectedSide() == SecurityEventType.SELL;
                primaryText.setText(CoreUtils.sanitize(optionChainRow.getLastPrice(call)));
                primaryText.setTextColor(sideSelected ? redColor : red);
                // Formatted once so the accessibility description and the secondary text carry the
                // same string.
                String number = formatNumber(optionChainRow.getVolume(call));
                BaseUIUtil.setDescriptionByMode(view, number, "OPTION_CHAIN_BID_COLUMN");
                secondaryText.setText(number);
                secondaryText.setTextColor(sideSelected ? redColor : green);
                OptionChainHelper.colorRow(optionChainRow, call, view, host);

            }

        };

    }

}
