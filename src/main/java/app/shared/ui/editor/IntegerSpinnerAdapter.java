/*
 * Spinner adapter that lists every integer from minValue to maxValue in descending order, so
 * position 0 holds maxValue and the last position holds minValue. Typed text is parsed back to a
 * position clamped into that list, and item texts are bidi-wrapped for display.
 */
package app.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public class IntegerSpinnerAdapter extends InflatedTextAdapter {
	
	public final int minValue;
	public final int maxValue;
	
	public IntegerSpinnerAdapter(Context context, int minValue, int maxValue) {
		super(context, android.R.layout.simple_spinner_dropdown_item);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
	
	public int valueAtPosition(int position) {
		// Inverts the descending order: with min 1 and max 99 the count is 99, so position 0 gives
		// 99 and position 98 gives 1.
		return minValue + getCount() - 1 - position;
	}

	@Override
	public int findPosition(CharSequence str) {
	       // Bidi marks added by getItemText are removed first, so the displayed text parses back.
	       String strValue = BaseUIUtil.stripBidiChars(str.toString());
	        try {
	            int value = Integer.parseInt(strValue);
	            // Same mapping as valueAtPosition, solved for position; with min 1 and max 99,
	            // typing 150 gives -51, which is clamped to 0 (the value 99).
	            int position = minValue + getCount() - 1 - value;
	            return Math.min(Math.max(position, 0), getCount() - 1);
	        } catch(NumberFormatException e) {
	            MessageUtils.logError("Value at Integer Editor : " + e.getMessage());
	            // -1 tells the caller the text was not a number.
	            return -1;
	        }		
	}

	@Override
	public CharSequence getItemText(int position) {
        return BaseUIUtil.bidiWrapDefault(Integer.toString(valueAtPosition(position)));
	}

	@Override
	public int getCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_NUMBER;
	}

	@Override
	public Object getItem(int position) {
		return valueAtPosition(position);
	}
}
