/*
 * Base for columns aligned to the start of the row that share one value view and one title; the
 * no-argument form uses id "no" and default width 95.
 */
package app.shared.ui.table;

import android.view.Gravity;

import app.compat.AndroidResources;

import res.StringIds2;
import res.ViewIds;

public abstract class LeftAlignedColumn extends Column {

    public LeftAlignedColumn() {
        this("no", 95);
    }

    public LeftAlignedColumn(String id, int defaultWidth) {
        super(id, defaultWidth, Gravity.START, ViewIds.leftAlignedValue,
                        new String[]{AndroidResources.getString(StringIds2.leftAlignedTitle)});
    }
}
