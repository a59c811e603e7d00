/*
 * Column view holder that, during construction, pads its text view horizontally, applies the
 * column's gravity centred vertically, and builds the per-field views from the column descriptor.
 */
package app.shared.columnchooser;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import column.WebAppColumnsDescriptorWrapper;

import app.compat.AndroidResources;

import res.DimenRes;

public class ColumnViewHolder extends WebAppBasedViewHolder {

	public ColumnViewHolder(WebAppColumn col, View view, int width, int row, boolean twoRowCombine) {
		super(col, view, width, row, twoRowCombine);
		TextView textView = this.getTextView();
		int padding = DimenRes.columnHorizontalPadding;
		int paddingInDp = AndroidResources.getDimensionPixels(padding);
		textView.setPadding(paddingInDp, 0, paddingInDp, 0);
		int gravity = webAppColumn.getGravity();
		// Integer.MAX_VALUE marks a column with no gravity, which leaves the text view's own
		// gravity unchanged.
		if (gravity != Integer.MAX_VALUE) {
			textView.setGravity(gravity | Gravity.CENTER_VERTICAL);
		}
		WebAppColumnsDescriptorWrapper.ColumnDescriptor descriptor = webAppColumn.getDescriptor();
		descriptor.getDisplayRules();
		// This runs inside the constructor, so a subclass override such as MultiRowColumn's
		// executes before the subclass constructor body.
		buildRowViews(view, descriptor.getFields(), textView, fieldsCombine, twoRowCombine, fieldViews);
	}
}
