package app.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A range bar over floats from min to max in steps of step: the thumbs' values are rounded to the
 * step.
 */
public class RangeSeekBarFloat extends RangeSeekBar {
    public float minValue = 0f;
    public float maxValue = 1f;
    public float step = 0f;

    public RangeSeekBarFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinMax(float min, float max, float step) {
        this.minValue = min;
        this.maxValue = max;
        this.step = step;
        invalidate();
    }

    @Override
    public Float valueAt(double normalized) {
        float value = (float) (minValue + normalized * (maxValue - minValue));
        if (step > 0) {
            value = minValue + Math.round((value - minValue) / step) * step;
        }
        return Math.max(minValue, Math.min(maxValue, value));
    }

    public double normalize(float value) {
        return maxValue == minValue ? 0d : Math.max(0d, Math.min(1d, (value - minValue) / (double) (maxValue - minValue)));
    }

    public Float getSelectedMinValue() {
        return valueAt(normalizedMin);
    }

    public Float getSelectedMaxValue() {
        return valueAt(normalizedMax);
    }

    public void setSelectedMinValue(float value) {
        normalizedMin = Math.min(normalize(value), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(float value) {
        normalizedMax = Math.max(normalize(value), normalizedMin);
        invalidate();
    }
}
