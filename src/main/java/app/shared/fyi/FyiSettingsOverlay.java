package app.shared.fyi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.shared.ui.component.RangeSeekBar;

/**
 * Layer over the FYI settings that shows the value of a range bar's dragged thumb in a tooltip
 * above the thumb; the tooltip hides when no thumb is dragged.
 */
public class FyiSettingsOverlay extends FrameLayout {
    public final TextView tooltip;

    public FyiSettingsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        tooltip = new TextView(context);
        tooltip.setVisibility(View.GONE);
        addView(tooltip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void updateTooltip(RangeSeekBar seekBar, String value) {
        float thumbX = seekBar.getSelectedThumbX();
        if (value == null || thumbX < 0) {
            tooltip.setVisibility(View.GONE);
            return;
        }
        tooltip.setText(value);
        tooltip.setVisibility(View.VISIBLE);
        tooltip.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // The bar's position within this layer: the tooltip is centred over the thumb, just above it.
        int[] barLocation = new int[2];
        int[] ownLocation = new int[2];
        seekBar.getLocationInWindow(barLocation);
        getLocationInWindow(ownLocation);
        tooltip.setTranslationX(barLocation[0] - ownLocation[0] + thumbX - tooltip.getMeasuredWidth() / 2f);
        tooltip.setTranslationY(barLocation[1] - ownLocation[1] - tooltip.getMeasuredHeight());
    }
}
