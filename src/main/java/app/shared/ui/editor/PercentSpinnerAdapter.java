/*
 * Integer spinner fixed to 1–99 that shows each value with a trailing percent sign and strips one
 * trailing '%' from typed text before parsing.
 */
package app.shared.ui.editor;

import android.content.Context;

public class PercentSpinnerAdapter extends IntegerSpinnerAdapter {
	
	public PercentSpinnerAdapter(Context context) {
		super(context, 1, 99);
	}

	@Override
	public int findPosition(CharSequence str) {
		// Only a single final '%' is removed; the rest of the text is left for the integer parser.
		return super.findPosition( str.length() > 0
				&& str.charAt(str.length() - 1) == '%' ?
				str.subSequence(0, str.length() - 1).toString() : str.toString());
	}

	@Override 
	public CharSequence getItemText(int position) {
		return Integer.toString(valueAtPosition(position)) + "%";
	}
}
