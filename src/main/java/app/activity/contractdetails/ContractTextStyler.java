/*
 * Resolves a fixed set of theme colours once at construction and uses them to colour signed
 * numeric text. colorFor chooses a colour from a value's sign and a palette flag, and bindRecord
 * builds a record's title from two values and colours it by sign. Subclasses read the public
 * colour fields directly when binding their own views.
 */
package app.activity.contractdetails;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import control.Record;

import res.ColorIds;
import res.ColorRes;
import res.StringIds2;

import text.CoreUtils;

import app.compat.AndroidResources;
import app.shared.util.BaseUIUtil;

public abstract class ContractTextStyler {
    /**
     * All colours are final and read once in the constructor, so a later theme change is not
     * reflected in this object.
     */
    public final int defaultBackgroundColor;
    public final int expandedBackgroundColor;
    public final int highlightBackgroundColor;
    public final int highlightTextColor;
    public final int negativeAltColor;
    public final int negativeColor;
    public final int neutralColor;
    public final int positiveAltColor;
    public final int positiveColor;
    public final int shortBackgroundColor;

    public ContractTextStyler(Context context) {
        this.highlightTextColor = BaseUIUtil.getThemeColor(context, ColorIds.HIGHLIGHT_TEXT_COLOR);
        this.highlightBackgroundColor = BaseUIUtil.getThemeColor(context, ColorIds.HIGHLIGHT_BACKGROUND_COLOR);
        this.shortBackgroundColor = BaseUIUtil.getThemeColor(context, ColorIds.SHORT_BACKGROUND_COLOR);
        // Taken from app resources, unlike the others, which come from theme attributes of the
        // passed context.
        this.defaultBackgroundColor = AndroidResources.getColor(ColorRes.DEFAULT_BACKGROUND);
        this.negativeColor = BaseUIUtil.getThemeColor(context, ColorIds.NEGATIVE_COLOR);
        this.positiveColor = BaseUIUtil.getThemeColor(context, ColorIds.POSITIVE_COLOR);
        this.neutralColor = BaseUIUtil.getThemeColor(context, ColorIds.NEUTRAL_COLOR);
        this.positiveAltColor = BaseUIUtil.getThemeColor(context, ColorIds.POSITIVE_ALT_COLOR);
        this.negativeAltColor = BaseUIUtil.getThemeColor(context, ColorIds.NEGATIVE_ALT_COLOR);
        // Called from the constructor, so an override runs before any subclass field is assigned
        // and may rely only on the context argument.
        this.expandedBackgroundColor = resolveExpandedColor(context);
    }

    public int resolveExpandedColor(Context context) {
        return BaseUIUtil.getThemeColor(context, ColorIds.EXPANDED_BACKGROUND_COLOR);
    }

    /**
     * A value that is positive or non-numeric gets neutralColor; a negative one gets
     * positiveColor, or negativeAltColor with altPalette; a value failing both checks gets
     * negativeColor, or positiveAltColor with altPalette.
     */
    public int colorFor(boolean altPalette, String v) {
        if (BaseUIUtil.isPositiveOrNonNumeric(v)) {
            return neutralColor;
        }
        if (BaseUIUtil.isNegative(v)) {
            return altPalette ? negativeAltColor : positiveColor;
        }
        return altPalette ? positiveAltColor : negativeColor;
    }

    /**
     * The title is U2 followed by V in parentheses, e.g. U2 "1.5" and V "2" give "1.5 (+2)"; with
     * both present the first 3 characters are coloured by the sign of "1.5" and the rest by the
     * sign of "+2".
     */
    public void bindRecord(TextView titleTextView, Record ric) {
        String u2Val = ric.getU2();
        String text = CoreUtils.isNotEmpty(u2Val) ? "" + u2Val : "";
        String vVal = ric.getV();
        String secondSegment = "";
        if (CoreUtils.isNotEmpty(vVal)) {
            if (Character.isDigit(vVal.charAt(0))) {
                vVal = "+" + vVal;
            }
            secondSegment = " (" + vVal + ")";
            text = text + secondSegment;
        }
        SpannableString ss = new SpannableString(text);
        if (CoreUtils.isNotEmpty(u2Val) && CoreUtils.isNotEmpty(secondSegment)) {
            ss.setSpan(new ForegroundColorSpan(BaseUIUtil.isNegative(u2Val) ? this.positiveColor : this.negativeColor), 0, u2Val.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(BaseUIUtil.isNegative(vVal) ? this.positiveColor : this.negativeColor), u2Val.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // With only one value present the whole view gets one text colour, taken from
            // whichever value is non-empty.
            titleTextView.setTextColor(BaseUIUtil.isNegative(!CoreUtils.isNotEmpty(u2Val) ? vVal : u2Val) ? this.positiveColor : this.negativeColor);
        }
        titleTextView.setText(BaseUIUtil.bidiWrapDefault(ss));
        titleTextView.setContentDescription(AndroidResources.getString(StringIds2.TITLE_DESCRIPTION) + " " + text);
        // The text is empty only when both values are empty, and then the view is hidden.
        BaseUIUtil.setVisibleOrGone(titleTextView, CoreUtils.isNotEmpty(text));
    }
}
