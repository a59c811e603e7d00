/*
 * Writes a Record's title, detail and status text into TextViews that subclasses supply, and
 * styles the value views by an integer state. bindRecord first writes the texts, each only to
 * views whose text differs. It then restyles the value views if the state changed, colors the
 * title and detail views, and finally stores lastState. applyStateStyle compares lastState with
 * the new state to decide whether to save or restore the default look held in defaultTextColors
 * and defaultBackground. updateFromRecord derives the state from the record itself.
 */
package app.shared.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import control.Record;

import res.ColorIds;

import text.Logger;

import java.util.ArrayList;
import java.util.List;

import app.shared.util.BaseUIUtil;

import utils.BaseLogger;

/**
 * Base class that binds record data and state styling to TextViews.
 * Subclasses provide the TextView collections on which text and colors are applied.
 */
public abstract class RecordTextBinder {
    /**
     * Built in a field initializer, so getLogTag runs before any subclass fields are set; a
     * subclass's tag must not depend on its own fields.
     */
    public final Logger logger = new BaseLogger(getLogTag() + "@" + hashCode());

    /**
     * All theme colors are resolved once, from the anchor view's context, in the constructor.
     */
    public final int normalColor;
    public final int highlightColor;
    public final int type1Background;
    public final int type6TextColor;
    public final int type5TextColor;
    public final int type5Background;

    /**
     * -1 is not a styled state, so the first bind into state 1, 5 or 6 saves the default look, and
     * any real state counts as a change.
     */
    public int lastState = -1;
    /**
     * One pair of fields serves every value view, so when a styled state is entered the saved look
     * comes from the last value view processed.
     */
    public ColorStateList defaultTextColors;
    public Drawable defaultBackground;

    public RecordTextBinder(View anchorView) {
        this.normalColor = BaseUIUtil.getThemeColor(anchorView.getContext(), ColorIds.normalColor);
        this.highlightColor = BaseUIUtil.getThemeColor(anchorView.getContext(), ColorIds.highlightColor);
        this.type1Background = BaseUIUtil.getThemeColor(anchorView.getContext(), ColorIds.type1Background);
        this.type6TextColor = BaseUIUtil.getThemeColor(anchorView.getContext(), ColorIds.type6TextColor);
        this.type5TextColor = BaseUIUtil.getThemeColor(anchorView.getContext(), ColorIds.type5TextColor);
        this.type5Background = BaseUIUtil.getThemeColor(anchorView.getContext(), ColorIds.type5Background);
    }

    /**
     * Subclass log tag for the built-in logger.
     */
    public abstract String getLogTag();

    /**
     * Views that show the record's title text.
     */
    public abstract List<TextView> getTitleViews();

    /**
     * Views that show the record's detail text.
     */
    public abstract List<TextView> getDetailViews();

    /**
     * Views that show the status text and get the state styling.
     */
    public abstract List<TextView> getValueViews();

    public Logger getLogger() {
        return logger;
    }

    /**
     * The title is formatted with the record's precision before it is written. The detail text
     * gets a plus sign when it starts with a digit.
     */
    public void applyRecordText(Record record) {
        String title = record.getTitleText();
        CharSequence displayTitle = BaseUIUtil.formatSpanned(title, record.getPrecision());
        getTitleViews().stream()
            .filter(textView -> textNotEquals(title, textView))
            .forEach(textView -> setDisplayTextForView(displayTitle, textView));
        String detail = withPlusPrefix(record.getDetailText());
        getDetailViews().stream()
            .filter(textView -> textNotEqualsFormatted(detail, textView))
            .forEach(textView -> setTextForView(detail, textView));
    }

    /**
     * A null status gives an empty string. Views are compared by string content, and matching
     * views are skipped.
     */
    public void applyStateText(Record record, int state) {
        CharSequence statusText = formatTextFor(state, record.getStatusText());
        getValueViews().stream()
            .filter(textView -> textNotEqualsSequence(statusText, textView))
            .forEach(textView -> setSequenceText(statusText, record, textView));
    }

    /**
     * Skips the work when the state equals lastState. Only bindRecord updates lastState, so a
     * direct call leaves it unchanged.
     */
    public void applyStateToViews(int state) {
        if (lastState != state) {
            getValueViews().forEach(textView -> applyStateStyle(state, textView));
        }
    }

    /**
     * Uses the highlight color when BaseUIUtil.isNegative reports the title as negative, and the
     * normal color otherwise.
     */
    public void applyRecordColor(Record record) {
        int color = BaseUIUtil.isNegative(record.getTitleText()) ? highlightColor : normalColor;
        setColorAll(color);
    }

    public void setColorAll(int color) {
        getTitleViews().forEach(textView -> applyTextColor(color, textView));
        getDetailViews().forEach(textView -> applyTextColorAlt(color, textView));
    }

    /**
     * lastState is stored last, because applyStateStyle reads it as the previous state during
     * styling.
     */
    public void bindRecord(Record record, int state) {
        bindTexts(record, state);
        applyStateAndColor(record, state);
        lastState = state;
    }

    public void applyStateAndColor(Record record, int state) {
        applyStateToViews(state);
        applyRecordColor(record);
    }

    /**
     * Derives the state code from the record's status through BaseUIUtil, then binds as usual.
     */
    public void updateFromRecord(Record record) {
        int state = BaseUIUtil.getOrderStatusCode(record, record.getStatus(), false);
        bindRecord(record, state);
    }

    /**
     * For example, "12.5" becomes "+12.5", while "-3", null and the empty string are returned
     * unchanged.
     */
    public String withPlusPrefix(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        char first = value.charAt(0);
        return Character.isDigit(first) ? "+" + value : value;
    }

    public final CharSequence formatTextFor(int state, String statusText) {
        return statusText != null ? BaseUIUtil.formatStatusText(state, statusText) : "";
    }

    /**
     * Drops null entries, and a null array gives an empty list, so subclasses can pass optional
     * views directly.
     */
    public static List<TextView> nonNullViews(TextView... views) {
        List<TextView> result = new ArrayList<>();
        if (views != null) {
            for (TextView view : views) {
                if (view != null) {
                    result.add(view);
                }
            }
        }
        return result;
    }

    public static void applyTextColor(int color, TextView textView) {
        textView.setTextColor(color);
    }

    public static void applyTextColorAlt(int color, TextView textView) {
        textView.setTextColor(color);
    }

    public static boolean textNotEquals(String text, TextView textView) {
        return !textView.getText().equals(text);
    }

    public static boolean textNotEqualsFormatted(String text, TextView textView) {
        return !textView.getText().equals(text);
    }

    public static boolean textNotEqualsSequence(CharSequence text, TextView textView) {
        return !textView.getText().toString().equals(text.toString());
    }

    /**
     * States 1, 5 and 6 are styled. For example, going from 5 to 0 restores the saved look and
     * returns, and going from -1 to 5 saves the look and then applies the state-5 colors. Going
     * from 1 to 6 saves nothing, because the saved defaults are still in use.
     */
    public final void applyStateStyle(int newState, TextView textView) {
        boolean previousIsRelevant = isStateActive(lastState);
        boolean currentIsRelevant = isStateActive(newState);

        // Leaving a styled state restores the saved default look
        if (previousIsRelevant && !currentIsRelevant) {
            textView.setTextColor(defaultTextColors);
            textView.setBackground(defaultBackground);
            return;
        }

        // Entering a styled state saves the default look first
        if (!previousIsRelevant && currentIsRelevant) {
            defaultTextColors = textView.getTextColors();
            defaultBackground = textView.getBackground();
        }

        // State 1 keeps the default text color but uses its own background. State 6 does the
        // reverse.
        if (newState == 1) {
            textView.setTextColor(defaultTextColors);
            textView.setBackground(new ColorDrawable(type1Background));
        } else if (newState == 5) {
            textView.setTextColor(type5TextColor);
            textView.setBackground(new ColorDrawable(type5Background));
        } else if (newState == 6) {
            textView.setTextColor(type6TextColor);
            textView.setBackground(defaultBackground);
        }
    }

    public final boolean isStateActive(int state) {
        return state == 1 || state == 6 || state == 5;
    }

    public void setPlainText(TextView textView, CharSequence text) {
        textView.setText(BaseUIUtil.bidiWrapDefault(text));
    }

    public void setDisplayText(TextView textView, CharSequence text) {
        textView.setText(BaseUIUtil.bidiWrapDefault(text));
    }

    /**
     * When allowBlankOverride is true the text is always written; otherwise it is written only if
     * the current text differs.
     */
    public void setTextIfChanged(TextView textView, CharSequence text, boolean allowBlankOverride) {
        if (allowBlankOverride || !textView.getText().equals(text)) {
            textView.setText(BaseUIUtil.bidiWrapDefault(text));
        }
    }

    public void bindTexts(Record record, int state) {
        applyStateText(record, state);
        applyRecordText(record);
    }

    public final void setDisplayTextForView(CharSequence title, TextView textView) {
        setDisplayText(textView, title);
    }

    public final void setTextForView(String detail, TextView textView) {
        setPlainText(textView, detail);
    }

    /**
     * Passes true to force the write, since applyStateText has already filtered out views with
     * equal text.
     */
    public final void setSequenceText(CharSequence text, Record record, TextView textView) {
        setTextIfChanged(textView, BaseUIUtil.formatSpanned(text, record.getPrecision()), true);
    }
}
