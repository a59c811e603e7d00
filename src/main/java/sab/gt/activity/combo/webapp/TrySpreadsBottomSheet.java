/*
 * Shows the spreads introduction sheet: two description lines are built from string resources
 * whose numbered {i} placeholders are swapped for coloured words or tinted icons, a done button
 * dismisses the sheet, and dismissal clears the first-time flag that WebAppComboActivity checks
 * before showing it.
 */
package sab.gt.activity.combo.webapp;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import sab.gt.app.R;
import app.shared.persistent.AppConfig;
import app.shared.ui.TwsBottomSheetDialogFragment;
import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;

public class TrySpreadsBottomSheet extends TwsBottomSheetDialogFragment {

    /**
     * Builds an inline icon sized to a square of the view's text size, tinted with the colour the
     * given theme attribute resolves to, and aligned to the text baseline so it sits on the line
     * like a glyph.
     */
    private ImageSpan iconSpan(TextView view, @DrawableRes int iconRes, @AttrRes int color) {
        Context ctx = getActivity();
        Drawable drawable = AppCompatResources.getDrawable(ctx, iconRes);
        DrawableCompat.setTint(drawable, BaseUIUtil.getThemeColor(ctx, color));

        int size = (int) view.getTextSize();
        drawable.setBounds(0, 0, size, size);

        return new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
    }

    // Placeholders "{i}" are first replaced by their texts, then spans are attached at the final positions
    private void setTextWithSpans(TextView view, @StringRes int textResId, Object... spans) {
        String text = AndroidResources.getString(textResId);
        // First pass: each SpanPlaceholder records where its {i} starts in the text as replaced so
        // far, then its word replaces the placeholder; other span types leave their {i} in place.
        for (int i = 0; i < spans.length; i++) {
            String placeholder = "{" + i + "}";
            int bracket = text.indexOf(placeholder);
            if (spans[i] instanceof SpanPlaceholder) {
                SpanPlaceholder span = (SpanPlaceholder) spans[i];
                int start = bracket;
                span.setStart(start);
                text = text.replace(placeholder, span.getText());
            }
        }
        SpannableString spannableText = new SpannableString(text);
        for (int i = 0; i < spans.length; i++) {
            String placeholder = "{" + i + "}";
            Object span = spans[i];
            if (span instanceof SpanPlaceholder) {
                SpanPlaceholder spanPlaceHolder = (SpanPlaceholder) span;
                spannableText.setSpan(spanPlaceHolder.createColorSpan(),
                        spanPlaceHolder.getStart(),
                        spanPlaceHolder.getStart() + spanPlaceHolder.getText().length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // An icon span covers the literal {i} characters, which stay in the text so the
                // image draws over them. Example: "A{0} B{1}" with word "W" for {0} becomes "AW
                // B{1}"; the colour span covers 1 to 2 and the icon covers 4 to 7. Every {i} must
                // occur in the string, since a missing one gives index -1.
                int bracket = text.indexOf(placeholder);
                spannableText.setSpan(span, bracket, bracket + placeholder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        view.setText(spannableText);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater,
                                    ViewGroup container,
                                    Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.try_spreads_bottom_sheet, container, false);

        TextView line1 = root.findViewById(R.id.line1);
        // Argument order matches the placeholder numbers: the red weekly letter fills {0} and the
        // settings icon fills {1}.
        setTextWithSpans(line1, R.string.TRY_SPREADS_DESCRIPTION_1_1,
                new SpanPlaceholder(R.string.WEEKLY_FIRST_LETTER,
                        BaseUIUtil.getThemeColor(getContext(), R.attr.fg_red_100)),
                iconSpan(line1, R.drawable.ic_settings, R.attr.colorAccent));

        TextView line3 = root.findViewById(R.id.line3);
        setTextWithSpans(line3, R.string.TRY_SPREADS_DESCRIPTION_3_1,
                iconSpan(line3, R.drawable.ic_impact_feedback_like, R.attr.icon_tint));

        root.findViewById(R.id.done).setOnClickListener(v -> dismiss());

        return root;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on any dismissal, by the done button or otherwise, so the activity's first-time
        // check fails on later opens.
        AppConfig.instance.setLegacyOptionChainsFirstTime(false);
    }

    /**
     * Pairs a word's string resource with a resolved colour int; start is written by
     * setTextWithSpans before the colour span is attached, and getText resolves the string on
     * every call, so both passes see the same text.
     */
    public static class SpanPlaceholder {
        public final int textResId;
        public final int color;
        public int start;

        public SpanPlaceholder(@StringRes int textResId, @ColorInt int color) {
            this.textResId = textResId;
            this.color = color;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public String getText() {
            return AndroidResources.getString(textResId);
        }

        public ForegroundColorSpan createColorSpan() {
            return new ForegroundColorSpan(color);
        }
    }
}
