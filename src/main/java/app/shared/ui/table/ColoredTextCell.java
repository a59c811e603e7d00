package app.shared.ui.table;

import android.content.Context;
import android.graphics.Color;

import static res.ColorIds.ALTERNATE_COLOR;
import static res.ColorIds.NORMAL_COLOR;
import static res.ViewIds.DEFAULT_CELL_LAYOUT;
import static res.ViewIds.SYMBOL_VIEW;
import static res.ViewIds.TEXT_VIEW;

import android.view.View;
import android.widget.TextView;

import app.shared.util.BaseUIUtil;
import app.tablemodel.LoginListItem;

/**
 * Cell whose text color switches to the alternate color for reserved names.
 */
public abstract class ColoredTextCell extends BaseDetailCell {

	public final TextView textView;
	public final int normalColor;
	public final int alternateColor;

	public ColoredTextCell(final View cellView) {
		// 95 is the default maximum text width that is passed to the text fit.
		this(cellView, DEFAULT_CELL_LAYOUT, SYMBOL_VIEW, TEXT_VIEW, 95);
	}

	public ColoredTextCell(final View cellView, final int maxTextWidth) {
		this(cellView, DEFAULT_CELL_LAYOUT, SYMBOL_VIEW, TEXT_VIEW, maxTextWidth);
	}

	public ColoredTextCell(final View cellView, final int layoutView, final int decoratorView, final int textView, final int maxTextWidth) {
		super(cellView, layoutView, decoratorView);
		// Searches the ancestors for the text view; a miss leaves textView null and text fitting
		// is skipped.
		this.textView = (TextView)BaseUIUtil.findViewInAncestors(cellView, textView);
		normalColor = BaseUIUtil.getViewThemeColor(cellView, NORMAL_COLOR);
		alternateColor = BaseUIUtil.getViewThemeColor(cellView, ALTERNATE_COLOR);
		if (this.textView != null) {
			TextFitUtil.fitTextSize(cellView, maxTextWidth, this.textView.getTextSize(), this.textView);
		}
	}

	public TextView getTextView() {
		return textView;
	}

	public int colorFor(final String value) {
		// Reserved names take the alternate color; every other value takes the normal color.
		if (LoginListItem.isReservedName(value)) {
			return alternateColor;
		}
		return normalColor;
	}

	public int getNormalColor() {
		return normalColor;
	}

	public Context getContext() {
		return getViewContext();
	}

	/** The second line of the cell (its symbol line). */
	public void setSubtitle(CharSequence subtitle) {
		setSymbolText(subtitle);
	}

	public void setSubtitleVisibility(int visibility) {
		if (symbolView != null) {
			symbolView.setVisibility(visibility);
		}
	}

	/** The background of a cell nothing highlights: none, so the row's own background shows. */
	public int getDefaultBackground() {
		return Color.TRANSPARENT;
	}

	/** The row's label (an order row's account or locate code) in the cell's layout view, when that is a text view. */
	public void setLabel(String label) {
		if (cellLayout instanceof TextView) {
			((TextView) cellLayout).setText(label);
		}
	}
}
