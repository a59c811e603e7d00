/*
 * Defines the middle strike column of the option chain table. Its view holder shows the row's
 * strike and shades the cell from the selected sides of the row's two legs, using the buy_blue_5,
 * common_red_5 or buy_sell_color attribute colour, or transparent when neither leg has a side.
 * createCell() supplies a host that answers 0 for every attribute, so cells built that way get 0
 * for all three shades.
 */
package app.optionchain;

import android.view.Gravity;
import android.view.View;

import app.compat.AndroidResources;
import control.SecurityEventType;
import app.flags.MarketDataField;
import optionchain.OptionChainLegData;
import com.raltara.ContractStateHost;
import sab.gt.app.R;
import sab.gt.shared.activity.combo.OptionChainRow;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.RecordColumn2;
import app.shared.util.BaseUIUtil;

public class StrikeColumn extends RecordColumn2 {

    /**
     * Read once at class load from its own strike_column_weight resource.
     */
    public static final int strikeColumnWeight = AndroidResources.getInteger(R.integer.strike_column_weight);


    public StrikeColumn(int weight) {
        // Centred, with an empty label.
        super("oc.s", weight, Gravity.CENTER, 0, "");
    }

    static public Column create() {
        final Column column = new StrikeColumn(strikeColumnWeight);
        column.setActionId(R.layout.option_chain_middle_cell);
        return column;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FieldId0};
    }

    /**
     * Creates the strike cell, shaded by the sides selected on the call and put legs.
     */
    public ColumnBase createViewHolder(View view, ContractStateHost host) {

        // The three shades are resolved once per holder from the host, not on each bind.
        final int buyBlue = host.flagFor(R.attr.buy_blue_5);
        final int commonRed = host.flagFor(R.attr.common_red_5);
        final int buySell = host.flagFor(R.attr.buy_sell_color);

        return new OptionChainRowViewHolder(view, false, host, false) {

            @Override
            public void applyRowColors(OptionChainRow optionChainRow, int defaultColor, int otherColor) {

                String number = optionChainRow.getStrike();

                primaryText.setText(number);
                BaseUIUtil.setDescriptionByMode(view, number, "OPTION_CHAIN_MIDDLE_COLUMN");
                applyBackground(optionChainRow, view);
            }

            public final void applyBackground(OptionChainRow optionChainRow, View view) {
                // sideFor(true) and sideFor(false) give the two legs; both must be non-null
                // because their selected side is read.
                final OptionChainLegData leftLeg = optionChainRow.sideFor(true);
                final OptionChainLegData rightLeg = optionChainRow.sideFor(false);
                // 1 = buy only, 2 = sell only, 3 = both
                int sideMask = sideFlag(leftLeg.getSelectedSide())
                        | sideFlag(rightLeg.getSelectedSide());

                int color;
                // Example: a call leg with BUY (1) and a put leg with SELL (2) give 1 | 2 = 3 and
                // the buy_sell_color shade. Two BUY legs give 1 | 1 = 1 and buy_blue_5, and no
                // selection gives 0, which falls to the transparent default.
                switch (sideMask) {
                    default:
                        color = AndroidResources.getColor(android.R.color.transparent);
                        break;
                    case 1:
                        color = buyBlue;
                        break;
                    case 2:
                        color = commonRed;
                        break;
                    case 3:
                        color = buySell;
                        break;
                }

                // The background is set on every bind, so a row whose legs were cleared goes back
                // to transparent.
                view.setBackgroundColor(color);
            }

            public final int sideFlag(SecurityEventType side) {
                // Any side other than BUY or SELL, null included, counts as 0.
                return side == SecurityEventType.BUY ? 1 : side == SecurityEventType.SELL ? 2 : 0;
            }
        };
    }

    @Override
    public ColumnBase createCell(View view) {
        // This host returns 0 for every attribute, so the three shades resolved in
        // createViewHolder are all 0.
        return createViewHolder(view, new ContractStateHost() {
            @Override
            public int flagFor(int attrRes) {
                return 0;
            }
        });
    }

}
