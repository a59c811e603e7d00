/*
 * Table-cell text view that requests a new layout and tells a MeasureInvalidatable parent to drop
 * its cached measurements whenever the displayed text changes. A pips change forces this even when
 * the text is unchanged. The force flag is cleared after one relayout. When stats are enabled,
 * text updates are timed.
 */
package app.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.TextView;

import text.CoreUtils;

import app.shared.ui.component.MeasureInvalidatable;

public class AdjustableTableCellTextView extends AdjustableTextView {
	private boolean m_forceUpdateText = false;

	public AdjustableTableCellTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdjustableTableCellTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdjustableTableCellTextView(Context context) {
		super(context);
	}

	@Override
	public void pips(int pips) {
		// Set before super.pips, because that method calls setText, and this class's override then
		// sees the flag.
		m_forceUpdateText = true;
		super.pips(pips);
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		if (m_countStat)
			m_stat.textLayoutStat.start();
		// Captured before super.setText replaces it, so the comparison below sees the old text.
		CharSequence prevText = getText();
		super.setText(text, type);
		CharSequence newText = getPrivacyModeFormattedText(text);
		if ( !CoreUtils.objectsEqual(newText, prevText) || m_forceUpdateText) {
			ViewParent parent = getParent();
			requestLayout();
			// The parent's cached sizes would otherwise keep the old cell width after the text
			// changes.
			if (parent instanceof MeasureInvalidatable)
				((MeasureInvalidatable)parent).invalidateMeasureCache();
			m_forceUpdateText = false;
		}
		if (m_countStat)
			m_stat.textLayoutStat.stop();
	}

}
