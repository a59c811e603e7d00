/*
 * A detailed position cell: besides the basic behaviour, it shows or hides a header view and the
 * value view together, then updates the exercise label's clickability.
 */
package app.shared.ui.table;

import android.view.View;

public class PositionDetailCell extends PositionColumn.PositionBasicCell {

	public final PositionColumn column;
	public final View headerView;

	public PositionDetailCell(final PositionColumn column, final View cellView, final int decoratorView, final View labelView, final View clickView, final View headerView) {
		// The qualified super call supplies the enclosing PositionColumn that the inner
		// PositionBasicCell needs.
		column.super(cellView, decoratorView, labelView, clickView);
		this.column = column;
		this.headerView = headerView;
	}

	@Override
	public void applyVisibility(final int visibility, final String text) {
		super.applyVisibility(visibility, text);
		// headerView is used unchecked, so the layout must contain POS_DETAIL_HEADER.
		headerView.setVisibility(visibility);
		getValueView().setVisibility(visibility);
		applyClickable(visibility, text);
	}
}
