/*
 * Defines the portfolio table column that shows an open value as text. TextColumn.cellText picks
 * the source: a child position reads Record.getOpen from its record, and any other position uses
 * Position.getOpenText. The "p.open" and "pp.open" factories differ in title id and in the
 * defaults call: only the second uses Column.applyDefaultsWithIndex. Each cell holder adds pips to
 * its text view before the base value styling. Whenever it produces text, it also sets that text
 * as the parent view's description.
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

public class OpenColumn extends TextColumn {
    public static final int openId = AndroidResources.getInteger(LabelKeys.open_column);
    public static final int openPpId = AndroidResources.getInteger(LabelKeys.open_pp_column);
    
    /**
     * ViewIds.text_column fills TextColumn's priority parameter, and one resource string becomes
     * the only sort name.
     */
    public OpenColumn(String defName, int titleId) {
        super(defName, titleId, ViewIds.text_column, new String[] { AndroidResources.getString(StringIds2.open_sort_name) });
    }
    
    public static Column createOpen()  {
        return Column.applyDefaults(new OpenColumn("p.open", openId));
    }
    
    public static Column createOpenPp()  {
        return Column.applyDefaultsWithIndex(new OpenColumn("pp.open", openPpId));
    }
    
    @Override
    public String recordText(Record r) {
        return r.getOpen();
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
                // Runs on every textFor call, so the parent's description always matches the
                // latest text produced under the OPEN_COLUMN tag.
                BaseUIUtil.setDescriptionByMode(parent, text, "OPEN_COLUMN");
                return text;
            }
        };
    }

    @Override
    public String portfolioText(Position p) {
        return p.getOpenText();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { MarketDataField.FieldId10 };
    }
}
