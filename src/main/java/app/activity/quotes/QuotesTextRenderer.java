/*
 * Renders a left-aligned text column for quote rows. Each cell shows the row's login name, or the
 * quote item's category when that name is empty and company names are enabled, with HTML stripped
 * and left-to-right text. The color comes from the item's security type or, failing that, the
 * record's portfolio, with gray as the default. Selected (aux) rows keep the cell's space but hide
 * its text.
 */
package app.activity.quotes;

import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;

import control.OrderTicket;

import sab.gt.app.R;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.LeftAlignedColumn;
import app.shared.ui.table.TextColumn;

import app.tablemodel.ListItem;
import app.tablemodel.LoginListItem;

import text.CoreUtils;

import utils.HtmlUtil;

import app.watchlist.QuotePersistentItem;

public class QuotesTextRenderer extends LeftAlignedColumn {

    public final int grayColor;

    public QuotesTextRenderer() {
        grayColor = AndroidResources.getColor(R.color.GRAY);
    }

    @Override
    public ColumnBase createCell(View view) {
        return new TextColumn.TextCell(view) {

            @Override
            public void bindText(LoginListItem item) {
                TextView valueField = getTextView();
                String value = item.getLoginName();
                QuotePersistentItem quoteItem = item.getSource();
                // The category is used only when a source item exists, so a row with neither name
                // nor item ends up hidden.
                if (CoreUtils.isEmpty(value) && quoteItem != null && AppConfig.instance.shouldShowCompanyName()) {
                    value = quoteItem.getCategory();
                }

                if (CoreUtils.isEmpty(value)) {
                    // GONE removes the view from layout; the other branch sets VISIBLE again
                    // because cells are reused across rows.
                    getTextView().setVisibility(View.GONE);
                } else {
                    valueField.setVisibility(View.VISIBLE);
                    valueField.setTextDirection(View.TEXT_DIRECTION_LTR);
                    valueField.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    valueField.setText(HtmlUtil.stripHtml(value));

                    String portfolio = quoteItem != null ? quoteItem.getSecType() : null;
                    if (CoreUtils.isEmpty(portfolio)) {
                        OrderTicket order = item.record();
                        if (order != null) portfolio = order.getPortfolio();
                    }
                    // colorFor gets the first non-empty of security type and portfolio; for
                    // example, an item with no security type whose record has a portfolio is
                    // colored by that portfolio.
                    valueField.setTextColor(!CoreUtils.isEmpty(portfolio) ? colorFor(portfolio) : grayColor);
                }
            }

            @Override
            public void updateValue(ListItem row) {
                if (row.isSelected()) {
                    // INVISIBLE, unlike GONE above, keeps the row's height, and the base update is
                    // skipped for these rows.
                    getTextView().setVisibility(View.INVISIBLE);
                    getTextView().setMaxLines(1);
                } else {
                    super.updateValue(row);
                }
            }
        };
    }

}
