package app.shared.ui.component;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;

import app.mta2.StrategySettings;

import res.ViewIds;

import text.CoreUtils;

/**
 * Binds a SeekBar to a float value in [minValue, maxValue] moving by stepValue: progress 0 is
 * minValue and each step adds stepValue. The optional value text shows the value between the
 * prefix and the suffix; the listener hears every change made by the user.
 */
public class SeekBarAdapter implements SeekBar.OnSeekBarChangeListener {

    /** Told when the user moves the bar. */
    public interface ValueChangeListener {
        void onValueChanged();
    }

    public final SeekBar seekBar;
    public final TextView valueText;
    public final TextView labelView;
    public final boolean showValue;
    public final ValueChangeListener listener;
    public final NumberFormat format = NumberFormat.getNumberInstance();
    public float minValue = 0f;
    public float maxValue = 100f;
    public float stepValue = 1f;
    public String prefix;
    public String suffix;

    /** The root is a row holding the SeekBar (primarySeekBar) and its value text (primaryValueText), which shows the value; it has no label. */
    public SeekBarAdapter(View root, ValueChangeListener listener) {
        this(root, ViewIds.primarySeekBar, ViewIds.primaryValueText, true, listener, View.NO_ID);
    }

    public SeekBarAdapter(View root, int seekBarId, int valueTextId, boolean showValue, ValueChangeListener listener, int labelId) {
        this((SeekBar) root.findViewById(seekBarId), (TextView) root.findViewById(valueTextId),
                (TextView) root.findViewById(labelId), showValue, listener);
    }

    private SeekBarAdapter(SeekBar seekBar, TextView valueText, TextView labelView, boolean showValue, ValueChangeListener listener) {
        this.seekBar = seekBar;
        this.valueText = valueText;
        this.labelView = labelView;
        this.showValue = showValue;
        this.listener = listener;
        seekBar.setOnSeekBarChangeListener(this);
    }

    /** The value the bar's progress stands for. */
    public float getProgressValue() {
        return minValue + stepValue * seekBar.getProgress();
    }

    public float getValue() {
        return getProgressValue();
    }

    public void setValue(float value) {
        seekBar.setProgress(Math.round((value - minValue) / stepValue));
        updateText();
    }

    public void setRange(float min, float max, float step) {
        minValue = min;
        maxValue = max;
        stepValue = step;
    }

    public void setRangeConfig(StrategySettings.RangeValues range) {
        setRange(range.getMin(), range.getMax(), range.getStep());
    }

    /** Applies the range to the bar (its number of steps) and shows the current value. */
    public void refreshRange() {
        seekBar.setMax(Math.max(0, Math.round((maxValue - minValue) / stepValue)));
        updateText();
    }

    public void setFractionDigits(int digits) {
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        updateText();
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
        updateText();
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
        updateText();
    }

    public void updateText() {
        if (valueText != null && showValue) {
            valueText.setText(CoreUtils.notNull(prefix) + format.format(getValue()) + CoreUtils.notNull(suffix));
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        updateText();
        if (fromUser && listener != null) {
            listener.onValueChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    /**
     * A bar for a value below zero: the range is given as positive magnitudes and the value is
     * its negative, so the bar runs from -maxValue at progress 0 up to -minValue.
     */
    public static class ReversedSeekBarAdapter extends SeekBarAdapter {
        public ReversedSeekBarAdapter(View root, int seekBarId, int valueTextId, boolean showValue, ValueChangeListener listener, int labelId) {
            super(root, seekBarId, valueTextId, showValue, listener, labelId);
        }

        @Override
        public float getProgressValue() {
            return -(maxValue - stepValue * seekBar.getProgress());
        }

        @Override
        public void setValue(float value) {
            seekBar.setProgress(Math.round((maxValue + value) / stepValue));
            updateText();
        }
    }
}
