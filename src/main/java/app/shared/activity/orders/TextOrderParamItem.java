/*
 * Base for order rows that hold plain text. The selected value is read back from the value view,
 * values are formatted unchanged, and parsing yields null. The row is built with no label and a
 * no-op listener, then put in edit mode.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public abstract class TextOrderParamItem extends OrderEntryBase {
	public TextOrderParamItem(Activity activity, View container, int layoutId) {
		super(new OrderViewBuilder().setActivity(activity).setView(container)
					.setLabelId(0)
					.setTitleId(layoutId)
					.setListener(OrderEntryBase.ValueChangeListener.NONE));
		setEditMode(true);
	}

	@Override
	public String parseValue(String value) {
		return null;
	}

	public String formatText(String value) {
		return value;
	}

	@Override
	public String getSelectedValue() {
		return getValueText().getText().toString();
	}

	/**
	 * Does nothing here. applyToView casts to String before calling it.
	 */
	public void applyText(String value) {
	}

	@Override
	public String formatValue(Object value) {
		return formatText((String) value);
	}

	@Override
	public void applyToView(Object value) {
		applyText((String) value);
	}
}
