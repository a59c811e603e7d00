/*
 * Passes the row, activity and change listener to BaseConditionsController, and its setReadOnly
 * override only delegates to the parent.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public class ColumnBase extends BaseConditionsController {

	public ColumnBase(View row, Activity context, OrderEntryBase.ValueChangeListener listener) {
		super(row, context, listener);
	}

	@Override
	public void setReadOnly(boolean m) {
		super.setReadOnly(m);
	}
}
