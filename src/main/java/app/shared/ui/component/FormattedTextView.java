/*
 * A privacy-mode aware text view that shows numbers formatted by a NumberFormatHelper, which each
 * constructor builds from the XML attributes. Plain text and plain numbers pass through
 * getPrivacyModeFormattedText. Colored numbers fall back to plain formatting when privacy mode is
 * active.
 */
package app.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FormattedTextView extends PrivacyModeTextView {
    NumberFormatHelper m_formattedTextViewLogic;

    public FormattedTextView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        m_formattedTextViewLogic = NumberFormatHelper.fromAttributes(this, attributeSet);
    }

    public FormattedTextView(final Context context) {
        super(context);
        m_formattedTextViewLogic = NumberFormatHelper.fromAttributes(this, null);
    }

    public FormattedTextView(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        m_formattedTextViewLogic = NumberFormatHelper.fromAttributes(this, attributeSet);
    }

    public void setNumber(final Number number) {
        // Equivalent to setWrappedNumber with a null pattern.
        setWrappedNumber(number, null);
    }

    public void setNumberWithColor(final Number number, String unit, int color) {
        if(isPrivacyModeActive()){
            // TextView's setText(CharSequence) forwards to setText(CharSequence, BufferType),
            // which this class overrides, so both branches also pass through
            // getPrivacyModeFormattedText.
            super.setText(m_formattedTextViewLogic.formatPlain(number, unit));
        }else{
            super.setText(m_formattedTextViewLogic.formatColored(number, unit, color));
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(getPrivacyModeFormattedText(text), type);
    }

    public void setWrappedNumber(final Number number, final String pattern) {
        // The pattern is passed in the same argument position that setNumberWithColor uses for the
        // unit.
        super.setText(getPrivacyModeFormattedText(m_formattedTextViewLogic.formatPlain(number, pattern)));
    }
}
