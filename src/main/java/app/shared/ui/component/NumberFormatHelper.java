/*
 * Formats numbers for FormattedTextView. A layout attribute picks the number format, the value is
 * formatted, optionally placed into a pattern, and returned either as plain text or with a colour
 * span over its whole length. Null values give an empty string.
 */
package app.shared.ui.component;

import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import text.CoreUtils;

import java.text.Format;
import java.text.NumberFormat;

import app.shared.util.BaseUIUtil;

import res.StyleableAttrs;

import utils.NumberUtils;

public class NumberFormatHelper {
    public Format format;

    public NumberFormatHelper(Format format) {
        this.format = format;
    }

    public static NumberFormatHelper fromAttributes(FormattedTextView view, AttributeSet attrs) {
        NumberFormat baseFormat = null;

        if (attrs != null) {
            TypedArray a = view.getContext().obtainStyledAttributes(attrs, StyleableAttrs.FormattedTextView);
            try {
                // Only "cash" and "simple" pick a format; any other name, or none, leaves the
                // format null, so values are shown with toString.
                String styleName = a.getString(StyleableAttrs.FormattedTextView_format);
                if (CoreUtils.isNotEmpty(styleName)) {
                    switch (styleName) {
                        case "cash":
                            baseFormat = NumberUtils.DEFAULT_FORMAT;
                            break;
                        case "simple":
                            baseFormat = NumberUtils.INT_FORMAT;
                            break;
                    }
                }
            } finally {
                // Recycled in finally, so the TypedArray is released even if reading throws.
                a.recycle();
            }
        }

        NumberFormatHelper fmt = new NumberFormatHelper(baseFormat);
        return fmt;
    }

    public final String formatWithPattern(Number value, String pattern) {
        String str = format != null ? format.format(value) : value.toString();

        if (CoreUtils.isNotEmpty(pattern)) {
            // The pattern needs a slot such as %s, and the number is wrapped by bidiWrapDefault
            // before it is inserted; with no format, value 5 and pattern "%s pcs" give the wrapped
            // "5" followed by " pcs".
            str = String.format(pattern, BaseUIUtil.bidiWrapDefault(str));
        }

        return str;
    }

    public CharSequence formatColored(Number value, String pattern,  int color) {
        CharSequence text = "";

        if (value != null) {
            String str = formatWithPattern(value, pattern);
            SpannableString spannable = new SpannableString(str);

            ForegroundColorSpan span = new ForegroundColorSpan(color);
            // The span covers the whole string, pattern text included.
            spannable.setSpan(span, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text = spannable;
        }

        return text;
    }

    public CharSequence formatPlain(Number value, String pattern) {
        CharSequence text = "";
        if (value != null) {
            text = formatWithPattern(value, pattern);
        }

        return text;
    }
}
