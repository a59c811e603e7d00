/*
 * Defines the portfolio column for cash rows, showing a total-value label and a market value with
 * its caption. The column builds one PortfolioCashViewHolder per cell view. The holder looks up
 * its text views once in its constructor. It then fills them on each updateValue call from the
 * row's PortfolioItem and its Position. An empty market value clears the value text and hides the
 * caption, and an estimated value is drawn in italics.
 */
package app.activity.portfolio;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import text.CoreUtils;

import app.tablemodel.ListItem;

import cymerex.CymeRexCells;

import portfolio.PortfolioItem;
import portfolio.Position;

import sab.gt.app.R;
import app.shared.ui.component.PrivacyModeTextView;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.Column;
import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;

import utils.MessageUtils;

public class PortfolioCashTable extends Column {

    /**
     * Width handed to the Column base by both constructors; no instance chooses another.
     */
    private static final int symbolWidth = 100;

    /**
     * The default column uses the "p.cash" key, while createCashTable builds one with "pp.cash"
     * instead.
     */
    public PortfolioCashTable() {
        this("p.cash");
    }

    public PortfolioCashTable(String columnInfo) {
        // The header holds a single caption, the localized SYMBOL string, resolved when the column
        // is constructed.
        super(columnInfo, symbolWidth, 3, R.id.COLUMN_0, new String[] {AndroidResources.getString(R.string.SYMBOL) });
    }

    public static PortfolioCashTable createCashTable() {
        return new PortfolioCashTable("pp.cash");
    }

    @Override
    public ColumnBase createCell(View view) {
        return new PortfolioCashViewHolder(view, getWeight());
    }

    public static class PortfolioCashViewHolder extends CymeRexCells.CellViewHolder {
        public final TextView symbolView;
        public final PrivacyModeTextView marketValueView;
        public final TextView marketValueCaptionView;

        public PortfolioCashViewHolder(View view, int weight) {
            super(view);
            symbolView = (TextView)view.findViewById(R.id.SYMBOL);
            if (symbolView != null) {
                // Symbol and market-value views may be absent from the layout, so each lookup is
                // null-checked before its accessibility description is set.
                BaseUIUtil.setDescriptionByMode(symbolView, symbolView.getText().toString(), "SYMBOL");
            }
            marketValueView = (PrivacyModeTextView)view.findViewById(R.id.MARKET_VALUE);
            if (marketValueView != null) {
                BaseUIUtil.setDescriptionByMode(marketValueView, marketValueView.getText().toString(), "MARKET_VALUE");
            }
            marketValueCaptionView = (TextView)view.findViewById(R.id.MARKET_VALUE_CAPTION);
            // updateValue toggles this caption's visibility without a check, so the cell layout
            // must provide it.
            BaseUIUtil.setDescriptionOrRes(marketValueCaptionView, R.string.MARKET_VALUE, "MARKET_VALUE_CAPTION");
        }

        /**
         * Displays data received from portfolio
         * @param listItem ListItem
         */
        @Override
        public void updateValue(ListItem listItem) {
            // Rows that are not PortfolioItem instances only get the base update; the
            // cash-specific views keep their previous contents.
            super.updateValue(listItem);

            if (listItem instanceof PortfolioItem) {
                PortfolioItem item = (PortfolioItem) listItem;
                Position posData = item.getPosition();
                // A cash row without a position logs an error and leaves the earlier texts in
                // place.
                if (posData == null) {
                    MessageUtils.logError("no position for row: " + listItem);
                    return;
                }
                String symbol = BaseUIUtil.getTotalValueLabel(item.getSymbolKey());
                if (symbolView != null) {
                    symbolView.setText(symbol);
                }

                String marketValueShort = posData.getMarketValue();
                if (CoreUtils.isNotEmpty(marketValueShort)) {
                    if (marketValueView != null) {
                        marketValueView.setText(marketValueShort);
                        // The colour is derived from the same market-value string that is shown,
                        // read from the position a second time.
                        marketValueView.setTextColor(BaseUIUtil.getValueTextColorRes(posData.getMarketValue(), getContext()));
                        // The style is recomputed from the current typeface on every bind. A
                        // recycled cell therefore switches back to normal when the new value is no
                        // longer estimated.
                        Typeface typeface = Typeface.create(marketValueView.getTypeface(), posData.isEstimated() ? Typeface.ITALIC : Typeface.NORMAL);
                        marketValueView.setTypeface(typeface);
                    }
                    marketValueCaptionView.setVisibility(View.VISIBLE);
                } else {
                    if (marketValueView != null) {
                        marketValueView.setText("");
                    }
                    // GONE rather than INVISIBLE frees the caption's space when there is no value.
                    marketValueCaptionView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public String toString() {
            return "PortfolioCashViewHolder[rowType=" + getRowType() + "]";
        }
    }
}
