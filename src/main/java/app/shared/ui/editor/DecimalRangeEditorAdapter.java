/*
 * Range editor adapter for doubles that adds the signed-number flag to the parent's input type, so
 * the keyboard also accepts a minus sign.
 */
package app.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

public class DecimalRangeEditorAdapter extends DoubleRangeAdapter {

	public DecimalRangeEditorAdapter(Context context, double min, double max,	double step, int numDigits) {
		super(context, min, max, step, numDigits);
	}

	@Override
	public int getInputType() {
		return super.getInputType()
				| InputType.TYPE_NUMBER_FLAG_SIGNED;
	}
}
