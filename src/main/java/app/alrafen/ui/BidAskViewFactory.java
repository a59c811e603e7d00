/*
 * Column that creates one ladder row's cell holder and repaints it from an OrderViewModel. The
 * holder wraps the row's buy, sell and price text views and sizes them as fixed-width columns. The
 * price cell is painted by a CornerTriangleDrawable whose fill colour depends on the row's values
 * and whether dark mode is on.
 */
package app.alrafen.ui;

import android.content.Context;
import android.view.View;

import res.ColorIds;
import res.ColorRes;
import res.ViewIds;

import app.compat.AndroidResources;
import app.order.OrderViewModel;
import app.shared.activity.alrafen.AlraFenBidAskCell;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnWidthProvider;
import app.shared.ui.table.FixedColumnTextView;
import app.shared.ui.table.WrappableElement;
import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeUtils;
import app.tablemodel.ListItem;

public class BidAskViewFactory extends Column {

    @Override
    public WrappableElement createCell(View parent) {
        return new BidAskViewHolder(parent);
    }

    public static class BidAskViewHolder extends WrappableElement {

        public final AlraFenBidAskCell buyCell;
        public final AlraFenBidAskCell sellCell;
        public final FixedColumnTextView priceText;
        public int windowBackground;
        public int emptyColor;
        public final CornerTriangleDrawable cellBackground;

        public BidAskViewHolder(View parent) {
            super(parent);

            Context context = parent.getContext();
            // Passed as field width percentages: 33 + 33 + 34 = 100 across the buy, sell and price
            // cells.
            buyCell = (AlraFenBidAskCell)findCell(parent, ViewIds.alraFenBuy, 33);
            sellCell = (AlraFenBidAskCell)findCell(parent, ViewIds.alraFenSell, 33);
            priceText = (FixedColumnTextView)findCell(parent, ViewIds.alraFenPrice, 34);

            cellBackground = new CornerTriangleDrawable(context);
            priceText.setBackgroundDrawable(cellBackground);
            // Theme colours are read once per holder: emptyColor replaces the -16777216 text
            // colour value, and windowBackground is the dark-mode fill for a lot size of -1.
            emptyColor = BaseUIUtil.getThemeColor(context, ColorIds.priceText);
            windowBackground = BaseUIUtil.getThemeColor(context, android.R.attr.windowBackground);
        }

        @Override
        public void updateValue(ListItem item) {
            OrderViewModel itemViewModel = (OrderViewModel)item;
            buyCell.setSizeInfo(itemViewModel.getPrimaryRow());
            sellCell.setSizeInfo(itemViewModel.getSecondaryRow());
            priceText.setText((itemViewModel.getStatusText()));

            // getMinLot supplies the price text colour; when it equals -16777216 the theme's price
            // text colour is used instead.
            int textColor = itemViewModel.getMinLot() == -16777216 ? emptyColor : itemViewModel.getMinLot();
            priceText.setTextColor(textColor);

            int fillColor;
            boolean night = ThemeUtils.isDarkMode(getContext());
            // Dark mode: a lot size of -1 gives the window background. Otherwise a min lot other
            // than -16777216 gives the lot size; else a buy size text gives the buy highlight, a
            // sell size text the sell highlight, and failing both the lot size. Light mode always
            // uses the lot size.
            if (night) {
                fillColor = itemViewModel.getLotSize() == -1 ? windowBackground
                        : (itemViewModel.getMinLot() != -16777216 ? itemViewModel.getLotSize()
                        : ( itemViewModel.getPrimaryRow().getSizeText().length() > 0 ? AndroidResources.getColor(ColorRes.buyHighlight) :
                        (itemViewModel.getSecondaryRow().getSizeText().length() > 0 ? AndroidResources.getColor(ColorRes.sellHighlight) : itemViewModel.getLotSize())));
            }
            else {
                fillColor = itemViewModel.getLotSize();
            }
            cellBackground.setFillColor(fillColor);
        }

        /**
         * Passes the view's current text size to the column text setter and links the cell to the
         * parent for column widths when the parent provides them.
         */
        public final View findCell(View parent, int viewId, int fieldWidth) {
            FixedColumnTextView priceView = (FixedColumnTextView)parent.findViewById(viewId);
            float s = priceView.getTextSize();
            priceView.textSize(s);
            priceView.fieldWidthPercentage(fieldWidth);
            if (parent instanceof ColumnWidthProvider)
                priceView.mesurableParent((ColumnWidthProvider)parent);
            return (View)priceView;
        }
    }
}
