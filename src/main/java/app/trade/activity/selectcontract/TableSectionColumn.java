/*
 * A left-aligned table column whose cells show only an item's label text. createCell decides once
 * per cell whether the label is shown, from the constructor flag or the AppConfig company name
 * setting. Each cell hides its text view when the label is off and ignores the symbol text and
 * color that the base cell would set. bindText shows the sanitized label only when it is non-empty
 * and enabled.
 */
package app.trade.activity.selectcontract;

import android.view.View;
import android.widget.TextView;

import app.flags.MarketDataField;

import app.shared.persistent.AppConfig;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.LeftAlignedColumn;
import app.shared.ui.table.TextColumn;
import app.shared.ui.table.WidthsProvider;
import app.shared.util.BaseUIUtil;

import app.tablemodel.ListItem;
import app.tablemodel.LoginListItem;

import text.CoreUtils;

public class TableSectionColumn extends LeftAlignedColumn implements WidthsProvider
{
    public final boolean showSymbolLabel;

    public TableSectionColumn()
    {
        this(false);
    }

    public TableSectionColumn(boolean showSymbolLabel)
    {
        this.showSymbolLabel = showSymbolLabel;
    }

    @Override
    public Integer[] getWidths()
    {
        // The column reports a single width, keyed by MarketDataField.LABEL.
        return new Integer[]{ MarketDataField.LABEL };
    }

    @Override
    public ColumnBase createCell(View view)
    {
        // The setting is read at cell creation, so a change applies only to cells created
        // afterward.
        return new TableSectionColumnHolder(view, showSymbolLabel || AppConfig.instance.shouldShowCompanyName());
    }

    public static class TableSectionColumnHolder extends TextColumn.TextCell
    {
        public final boolean showLabel;

        public TableSectionColumnHolder(View containerView, boolean showLabel)
        {
            super(containerView);
            this.showLabel = showLabel;
        }

        @Override
        public void updateValue(ListItem item)
        {
            // Visibility is set before the base update, so a disabled cell stays hidden whatever
            // the base binding does.
            BaseUIUtil.setVisibleOrGone(getTextView(), showLabel);
            super.updateValue(item);
        }

        @Override
        public void setSymbolText(CharSequence cs)
        {
            // Symbol text is not shown in this column
        }

        @Override
        public void setSymbolColor(int colorRes)
        {
            // Symbol color is not used in this column
        }

        @Override
        public void bindText(LoginListItem item)
        {
            TextView view = getTextView();

            String text = item.getSource().getLabelText();

            // An empty label hides the view even when labels are enabled.
            if (!CoreUtils.isEmpty(text) && showLabel)
            {
                view.setVisibility(View.VISIBLE);
                view.setText(CoreUtils.sanitize(text));
            }
            else
            {
                view.setVisibility(View.GONE);
                // Text is cleared so that a recycled cell cannot show a previous item's label.
                view.setText("");
            }
        }
    }
}
