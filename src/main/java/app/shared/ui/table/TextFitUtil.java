package app.shared.ui.table;

import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.shared.util.BaseUIUtil;

/**
 * Keeps a cell's text on one line: whenever the text or the cell's size changes, the text size is
 * shrunk (never above the original size) until the text fits the given percentage of the cell width.
 */
public final class TextFitUtil {

    private TextFitUtil() {
    }

    public static void fitTextSize(final View cellView, final int maxWidthPercent, final float textSize, final TextView textView) {
        final Runnable fit = () -> {
            int width = cellView.getWidth() * maxWidthPercent / 100;
            CharSequence text = textView.getText();
            if (width <= 0 || text == null || text.length() == 0) {
                return;
            }
            TextPaint paint = new TextPaint(textView.getPaint());
            paint.setTextSize(textSize);
            float size = Math.min(BaseUIUtil.fitTextSize(paint, text.toString(), width, 1), textSize);
            if (size != textView.getTextSize()) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        };
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                fit.run();
            }
        });
        cellView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft) {
                fit.run();
            }
        });
    }
}
