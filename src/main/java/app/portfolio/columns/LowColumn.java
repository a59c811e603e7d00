/*
 * Defines the portfolio table column that shows a low value as text. TextColumn.cellText picks the
 * source: a child position reads Record.getLow from its record, and any other position uses
 * Position.getLowText. The two factories build a "p.low" and a "pp.low" instance, each with its
 * own title id, and only the second is set up through Column.applyDefaultsWithIndex. Each cell
 * holder adds pips to its text view before the base value styling runs. Whenever it produces text,
 * it also records that text as the parent view's description.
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

public class LowColumn extends TextColumn {
    public static final int lowId = AndroidResources.getInteger(LabelKeys.low_column);
    public static final int lowPpId = AndroidResources.getInteger(LabelKeys.low_pp_column);
    
    /**
     * Uses TextColumn's shortest constructor, so ViewIds.text_column arrives as the priority and
     * the single sort name comes from a string resource.
     */
    public LowColumn(String defName, int titleId) {
        super(defName, titleId, ViewIds.text_column, new String[] { AndroidResources.getString(StringIds2.low_sort_name) });
    }
    
    public static Column createLow()  {
        return Column.applyDefaults(new LowColumn("p.low", lowId));
    }
    
    public static Column createLowPp()  {
        return Column.applyDefaultsWithIndex(new LowColumn("pp.low", lowPpId));
    }
    
    @Override
    public String recordText(Record r) {
        return r.getLow();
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
                // latest text produced under the LOW_COLUMN tag.
                BaseUIUtil.setDescriptionByMode(parent, text, "LOW_COLUMN");
                return text;
            }
        };
    }

    @Override
    public String portfolioText(Position p) {
        return p.getLowText();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { MarketDataField.FieldId9 };
    }
}
