/*
 * Defines the portfolio table column that shows an optimal action as text. A child position reads
 * Record.getOptimalAction through TextColumn.cellText, and any other position uses
 * Position.getOptActText. The "p.opt.act" and "pp.opt.act" factories differ in title id and
 * defaults call. Unlike its sibling columns, this column applies Column.applyDefaults inside its
 * constructor and takes its header from its own string resource. Each cell holder adds pips before
 * the base styling and sets the produced text as the parent view's description.
 */
package app.portfolio.columns;

import android.view.View;
import android.widget.TextView;

import control.Record;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.shared.ui.table.CellDecorations;
import app.shared.ui.table.Column;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;
import portfolio.Position;
import res.LabelKeys;
import res.StringIds2;
import res.ViewIds;

public class OptimalActionColumn extends TextColumn {
    public static final int optActId = AndroidResources.getInteger(LabelKeys.optimal_action_column);
    public static final int optActPpId = AndroidResources.getInteger(LabelKeys.optimal_action_pp_column);
    
    public OptimalActionColumn(String defName, int titleId) {
        super(defName, titleId, ViewIds.text_column, new String[] { AndroidResources.getString(StringIds2.optimal_action_sort_name) });
        // Every instance gets Column.applyDefaults here, so the factories' own applyDefaults or
        // applyDefaultsWithIndex call runs on an instance that already has these defaults applied.
        Column.applyDefaults(this);
    }
    
    public static Column createOptAct()  {
        return Column.applyDefaults(new OptimalActionColumn("p.opt.act", optActId));
    }
    
    public static Column createOptActPp()  {
        return Column.applyDefaultsWithIndex(new OptimalActionColumn("pp.opt.act", optActPpId));
    }
    
    @Override
    public String getHeaderText() {
        // Both variants show this same fixed resource string as their header, whatever title id
        // they were built with.
        return AndroidResources.getString(StringIds2.optimal_action_header);
    }

    @Override
    public String recordText(Record r) {
        return r.getOptimalAction();
    }

    @Override
    public CellHolder createCellHolder(final View parent) {
        return new CellHolder(parent, getIconRes(), getWeight()) {
            @Override
            public void applyValueStyle(ListItem item, int valuePosition) {
                TextView tv = getTextView();
                CellDecorations.applyPips(asGroupColumn(item), tv, getText(item));
                super.applyValueStyle(item, valuePosition);
            }

            @Override
            public String textFor(Position p) {
                String text = cellText(p);
                // Each produced text becomes the parent's description under the
                // OPTIMAL_ACTION_COLUMN tag.
                BaseUIUtil.setDescriptionByMode(parent, text, "OPTIMAL_ACTION_COLUMN");
                return text;
            }
        };
    }

    @Override
    public String portfolioText(Position p) {
        return p.getOptActText();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { MarketDataField.FieldId80 };
    }
}
