package app.shared.ui.table;

import android.view.View;

/**
 * Cell of a whole table row: keeps the row view it was created for. Rows bind their item in
 * updateValue.
 */
public abstract class CellHolder extends ColumnBase {
	public final View rowView;

	public CellHolder(View rowView) {
		super(rowView);
		this.rowView = rowView;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + rowView + "]";
	}
}
