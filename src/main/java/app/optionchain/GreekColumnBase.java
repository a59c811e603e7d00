/*
 * Provides four single-value option chain columns that share one view holder and differ only in
 * id, label, market data field and the row getter they read. create() picks the subclass for a
 * GreekColumnType through createForType(), which applies table defaults, and then sets the option
 * cell layout as the action. When a row is bound, applyRowColors() asks the subclass for its value
 * through getGreekValue(), sanitizes it and shows it in the primary text with the default colour.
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
import app.shared.ui.table.GreekColumn;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;

public abstract class GreekColumnBase extends BaseOptionColumn {

    /**
     * All four subclasses share this weight, read at class load from the same side_column_weight
     * resource that the bid, ask and last columns use.
     */
    public static final int greekColumnWeight = AndroidResources.getInteger(R.integer.side_column_weight);

    public GreekColumnBase(String id, int weight, int gravity, int resId, String... labels) {
        super(id, weight, gravity, resId, labels);
        // Defaults are applied here for every subclass; createForType() then applies them again to
        // the new instance.
        initialize();
    }

    public static Column create(GreekColumn.GreekColumnType greekColumnType) {

        Column column = createForType(greekColumnType, greekColumnWeight);
        column.setActionId(R.layout.option_chain_text_cell);
        return column;
    }

    /**
     * Maps each of the four handled types to a new column with defaults applied. Any other value
     * leaves column null, which is returned as is, and create() would then throw at setActionId. A
     * null type throws NullPointerException at the switch.
     */
    public static Column createForType(GreekColumn.GreekColumnType columnType, int weight) {

        Column column = null;
        switch (columnType) {
            case DELTA:
                column = Column.applyDefaults(new DeltaColumn(weight));
                break;
            case THETA:
                column = Column.applyDefaults(new ThetaColumn(weight));
                break;
            case GAMMA:
                column = Column.applyDefaults(new GammaColumn(weight));
                break;
            case VEGA:
                column = Column.applyDefaults(new VegaColumn(weight));
                break;

        }
        return column;
    }


    /**
     * Creates the cell view holder for the call or put side.
     */
    @Override
    public ColumnBase createViewHolder(final View view, final boolean call, ContractStateHost host) {
        return new OptionChainRowViewHolder(view, call, host) {

            @Override
            public void applyRowColors(OptionChainRow optionChainRow, int defaultColor, int otherColor) {

                // The subclass value is sanitized first, and the same string goes to both the
                // accessibility description and the primary text.
                String number = CoreUtils.sanitize(getGreekValue(optionChainRow, call));
                BaseUIUtil.setDescriptionByMode(view, number, "OPTION_CHAIN_GREEK_COLUMN");
                primaryText.setText(number);
                primaryText.setTextColor(defaultColor);
                OptionChainHelper.colorRow(optionChainRow, call, view, host);
            }
        };
    }

    /**
     * Each subclass implements this to choose which row value, for the call or put leg, fills the
     * cell.
     */
    public abstract String getGreekValue(OptionChainRow optionChainRow, boolean call);


    /**
     * Each subclass below follows one pattern: a fixed id and label, a single field id, and one
     * row getter that is passed the call flag.
     */
    public static class DeltaColumn extends GreekColumnBase {

        public DeltaColumn(int weight) {
            super("oc.delta", weight, Gravity.END, 0, AndroidResources.getString(R.string.DELTA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketDataField.FieldId65};
        }

        @Override
        public String getGreekValue(OptionChainRow optionChainRow, boolean call) {
            return optionChainRow.getImpliedVol(call);
        }
    }


    public static class ThetaColumn extends GreekColumnBase {

        public ThetaColumn(int weight) {
            super("oc.theta", weight, Gravity.END, 0, AndroidResources.getString(R.string.THETA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketDataField.FieldId68};
        }

        @Override
        public String getGreekValue(OptionChainRow optionChainRow, boolean call) {
            return optionChainRow.getHigh(call);
        }
    }


    public static class GammaColumn extends GreekColumnBase {

        public GammaColumn(int weight) {
            super("oc.gamma", weight, Gravity.END, 0, AndroidResources.getString(R.string.GAMMA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketDataField.FieldId66};
        }

        @Override
        public String getGreekValue(OptionChainRow optionChainRow, boolean call) {
            return optionChainRow.getDelta(call);
        }
    }


    public static class VegaColumn extends GreekColumnBase {

        public VegaColumn(int weight) {
            super("oc.vega", weight, Gravity.END, 0, AndroidResources.getString(R.string.VEGA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketDataField.FieldId67};
        }

        @Override
        public String getGreekValue(OptionChainRow optionChainRow, boolean call) {
            return optionChainRow.getClose(call);
        }
    }


}
