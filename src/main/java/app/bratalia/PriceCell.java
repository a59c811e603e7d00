/*
 * Wraps a single TextView found inside a root view so a price value can be shown with placeholder
 * text and colour rules. The constructor looks the view up, optionally starts privacy display
 * mode, remembers the starting text colour and can write the placeholder. setText swaps empty
 * input for that placeholder and paints blank cells with the palette's blank background. The
 * colour setters skip writes that would change nothing and fall back to the remembered colour.
 */
package app.bratalia;

import android.view.View;
import android.widget.TextView;

import text.CoreUtils;

import app.shared.ui.component.PrivacyDisplayMode;
import app.shared.ui.component.PrivacyModeTextView;
import app.shared.util.BaseUIUtil;

import colors.ColorPalette;

public class PriceCell {
    public View rootView;
    /**
     * Resolved once from rootView; every setter writes to this view, while requestLayout goes to
     * rootView.
     */
    public final TextView textView;
    public final int defaultTextColor;

    /**
     * Placeholder that setText shows for null or empty input; the short constructors pass a single
     * space.
     */
    public String blankText = null;

    public PriceCell(final View rootView, final int id, final PrivacyDisplayMode mode) {
        this(rootView, id, mode, " ");
    }

    public PriceCell(final View rootView, final int id, final PrivacyDisplayMode mode, final String blankText) {
        this(rootView, id, mode, true, blankText);
    }

    public PriceCell(final View rootView, final int id, final PrivacyDisplayMode mode, final boolean isTextRequired, final String defaultText) {
        this.rootView = rootView;
        this.textView = BaseUIUtil.findTextView(rootView, id);
        if (mode != null && textView instanceof PrivacyModeTextView) {
            ((PrivacyModeTextView) textView).initPrivacyDisplayMode(mode);
        }
        // Read before any colour setter runs, so it holds the layout's own colour that
        // setTextColorValue restores.
        this.defaultTextColor = textView.getCurrentTextColor();
        blankText = defaultText;
        if (isTextRequired) {
            textView.setText(defaultText);
        }
    }

    public final boolean isBlank(final CharSequence seq) {
        // Counts both empty text and the single-space placeholder as blank, so a cell holding the
        // default placeholder still gets the blank background.
        return CoreUtils.isEmpty(seq) || " ".equals(seq);
    }

    public View getView() {
        return rootView;
    }

    public void setBackgroundColorValue(final int backgroundColor) {
        final int bgColor = isBlank(textView.getText().toString()) ? ColorPalette.blankCellBackground : backgroundColor;
        textView.setBackgroundColor(bgColor);
    }

    public void setTextColorValue(final int textColor) {
        // Compares only against the default colour of the current state list, so a redundant call
        // does nothing.
        if (textView.getTextColors().getDefaultColor() == textColor) {
            return;
        }

        // A colour that CoreUtils.isZeroOrMaxInt flags means "no colour" and restores
        // defaultTextColor.
        final int updateColor = CoreUtils.isZeroOrMaxInt(textColor) ? defaultTextColor : textColor;
        textView.setTextColor(updateColor);
    }

    public void setColors(final int textColor, final int backgroundColor) {
        setTextColorValue(textColor);
        setBackgroundColorValue(backgroundColor);
    }

    public void setText(final CharSequence text) {
        CharSequence newText = CoreUtils.isEmpty(text) ? blankText : text;
        // Text that is equal to what is shown is not written again, which avoids a needless
        // requestLayout on the root.
        if (!CoreUtils.objectsEqual(newText, textView.getText().toString())) {
            textView.setText(newText);
            rootView.requestLayout();
        }
        // Runs even when the text did not change, so a blank cell always gets the blank
        // background; a non-blank value does not reset the background here.
        if (isBlank(newText)) {
            textView.setBackgroundColor(ColorPalette.blankCellBackground);
        }
    }

    public void setTextAndColor(final CharSequence text, final int textColor) {
        setText(text);
        setTextColorValue(textColor);
    }

    public void setTextStyle(final int style) {
        textView.setTypeface(null, style);
    }

    public void setVisibilityValue(final int visibility) {
        if (textView.getVisibility() != visibility) {
            textView.setVisibility(visibility);
        }
    }

    public TextView getTextView() {
        return this.textView;
    }
}
