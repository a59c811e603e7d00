/*
 * Defines the instrument column of portfolio tables and the cell that renders it. The column
 * header shows one label, by default the INSTRUMENT string, and the detail value is the row's
 * display name. The cell renderer writes that name in the normal color. Subclasses can change the
 * text through getDisplayText or add to the binding through onRowBound, because updateValue itself
 * is final.
 */
package app.activity.portfolio;

import android.view.View;

import app.portfolio.view.PortfolioRow;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColoredTextCell;
import app.tablemodel.ListItem;

import app.compat.AndroidResources;

import portfolio.PortfolioItem;
import utils.MessageUtils;

import sab.gt.app.R;

public abstract class PortfolioInstrumentColumn extends Column {

    public PortfolioInstrumentColumn(String key, int width, int viewId, int iconId) {
        this(key, width, viewId, iconId, AndroidResources.getString(R.string.INSTRUMENT));
    }

    public PortfolioInstrumentColumn(String key, int width, int viewId, int iconId, String instrument) {
        super(key, width, 8388611, R.id.COLUMN_0, new String[]{instrument});
        setActionId(iconId);
        setIconRes(R.id.SYMBOL);
        setDefaultIndex(viewId);
    }

    @Override
    public String getValueText() {
        return AndroidResources.getString(R.string.CONTRACT_DETAILS);
    }

    @Override
    public Object getDetailValue(ListItem row) {
        // Rows other than PortfolioRow have no detail value.
        if (!(row instanceof PortfolioRow)) {
            return null;
        }
        return ((PortfolioRow) row).getDisplayName();
    }

    public static class InstrumentCellRenderer extends ColoredTextCell {
        public InstrumentCellRenderer(View itemView) {
            super(itemView);
        }

        @Override
        public final void updateValue(ListItem row) {
            // Non-PortfolioItem rows and items without a position leave the cell unchanged; only
            // the items without a position are logged.
            if (!(row instanceof PortfolioItem)) {
                return;
            }
            PortfolioItem portfolioRow = (PortfolioItem) row;
            if (portfolioRow.getPosition() == null) {
                MessageUtils.logError("no position for row: " + row);
                return;
            }
            setDisplayText(getDisplayText(portfolioRow));
            setTextColor(getNormalColor());
            onRowBound(portfolioRow);
        }

        public CharSequence getDisplayText(PortfolioItem portfolioRow) {
            return portfolioRow.getDisplayName();
        }

        public void onRowBound(PortfolioItem portfolioRow) {
        }
    }
}
