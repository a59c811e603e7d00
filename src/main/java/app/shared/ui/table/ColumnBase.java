package app.shared.ui.table;

import android.content.Context;
import android.view.View;

import app.compat.AndroidResources;

import res.ColorIds;
import res.ColorRes;

import app.shared.util.BaseUIUtil;

import app.tablemodel.ListItem;

public abstract class ColumnBase {
	public static final int DEFAULT_BACKGROUND_COLOR = AndroidResources.getColor(ColorRes.cellBackground);
	/**
	 * The themed cell text color when a view is given, otherwise the default text color.
	 */
	public final int cellTextColor;
	public final Context context;
	public ColumnBase(View v) {
		if (v != null) {
			cellTextColor = BaseUIUtil.getViewThemeColor(v, ColorIds.cellTextColor);
			context = v.getContext();
		} else {
			cellTextColor = AndroidResources.getColor(ColorRes.defaultText);
			// Without a view the context stays null, so context-based callers must check for it.
			context = null;
		}
	}

	public Context getViewContext() {
		return context;
	}

	public int getDefaultBackgroundColor() {
		return DEFAULT_BACKGROUND_COLOR;
	}

	/** The cell's normal text colour: the themed cell text colour kept in cellTextColor. */
	public int getDefaultColor() {
		return cellTextColor;
	}

	public View getAccessoryView(View parent, ListItem item) {
		return null;
	}

	public View getSecondaryView(View parent, int field) {
		return null;
	}

	public void setClickListener(View.OnClickListener listener) {
	}

	public View getAdditionalView(View parent, ListItem item) {
		return null;
	}

	/** Whether a tap on this cell selects its row; cells with fixed content say no. */
	public boolean isSelectable() {
		return true;
	}

	/** Whether a tap on this cell expands its row. */
	public boolean isExpandable() {
		return true;
	}

	/** Whether the cell is highlighted with its selected row. */
	public boolean isHighlightable() {
		return true;
	}

	public abstract void updateValue(ListItem item);

	public void updateCell(int field, ListItem item) {
		updateValue(item);
	}
}
