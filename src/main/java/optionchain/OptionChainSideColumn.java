package optionchain;

import android.view.Gravity;
import android.view.View;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.optionchain.BaseOptionColumn;
import app.optionchain.OptionChainRowViewHolder;
import app.optionchain2.OptionChainHelper;
import com.raltara.ContractStateHost;
import control.SecurityEventType;
import sab.gt.app.R;
import sab.gt.shared.activity.combo.OptionChainRow;
import app.shared.ui.table.ColumnBase;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;

/**
 * One side of the option chain's default layout (calls left of the strike, puts right of it):
 * the side's last price over its volume, whichever list the column is drawn in.
 */
public abstract class OptionChainSideColumn extends BaseOptionColumn {

    public static final int sideColumnWeight = AndroidResources.getInteger(R.integer.side_column_weight);

    public final boolean call;

    public OptionChainSideColumn(String id, boolean call, String label) {
        super(id, sideColumnWeight, call ? Gravity.END : Gravity.START, 0, label);
        this.call = call;
        setActionId(R.layout.option_chain_text_cell);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FieldId0, MarketDataField.FieldId1};
    }

    /**
     * The side drawn is this column's own, not the list's.
     */
    @Override
    public ColumnBase createViewHolder(final View view, boolean listSide, ContractStateHost host) {
        final boolean side = call;
        return new OptionChainRowViewHolder(view, side, host) {

            @Override
            public void applyRowColors(OptionChainRow optionChainRow, int defaultColor, int otherColor) {
                // Highlighted while a side is selected on this leg.
                SecurityEventType selected = optionChainRow.sideFor(side).getSelectedSide();
                int highlight = selected == SecurityEventType.SELL ? redColor
                        : selected == SecurityEventType.BUY ? buyColor : 0;
                String price = CoreUtils.sanitize(optionChainRow.getLastPrice(side));
                BaseUIUtil.setDescriptionByMode(view, price, side ? "OPTION_CHAIN_CALL_COLUMN" : "OPTION_CHAIN_PUT_COLUMN");
                primaryText.setText(price);
                primaryText.setTextColor(highlight != 0 ? highlight : defaultColor);
                secondaryText.setText(formatNumber(optionChainRow.getVolume(side)));
                secondaryText.setTextColor(highlight != 0 ? highlight : otherColor);
                OptionChainHelper.colorRow(optionChainRow, side, view, host);
            }
        };
    }
}
