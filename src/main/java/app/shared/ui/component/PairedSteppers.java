/*
 * Pairs a reversed primary stepper and a normal secondary stepper found inside one view, and
 * converts between caller units and stepper units with an integer scale: setters divide by scale
 * and getters multiply by it. Both steppers share one change listener, and decimals and labels are
 * applied to both.
 */
package app.shared.ui.component;

import android.view.View;

import res.ViewIds;

import app.mta2.StrategySettings;

public class PairedSteppers {
    public final SeekBarAdapter primaryStepper;
    public final SeekBarAdapter secondaryStepper;
    public final int scale;

    /**
     * Uses a scale of 1, so values pass through unchanged.
     */
    public PairedSteppers(final View root, final int i, final SeekBarAdapter.ValueChangeListener valueChangeListener) {
        this(root, i, 1, valueChangeListener);
    }

    public PairedSteppers(final View root, final int viewId, final int scale, final SeekBarAdapter.ValueChangeListener valueChangeListener) {
        final View stepper = root.findViewById(viewId);
        primaryStepper = new SeekBarAdapter.ReversedSeekBarAdapter(stepper, ViewIds.primarySeekBar, ViewIds.primaryValueText, true, valueChangeListener, ViewIds.primaryLabel);
        secondaryStepper = new SeekBarAdapter(stepper, ViewIds.secondarySeekBar, ViewIds.secondaryValueText, true, valueChangeListener, ViewIds.secondaryLabel);
        this.scale = scale;
    }

    public void reset() {
        primaryStepper.refreshRange();
        secondaryStepper.refreshRange();
    }

    public float getPrimaryValue() {
        return primaryStepper.getValue() * scale;
    }

    public float getSecondaryValue() {
        return secondaryStepper.getValue() * scale;
    }

    public void setValues(final float value1, final float value2) {
        setPrimaryValue(value1);
        setSecondaryValue(value2);
    }

    public void setDecimals(final int digits) {
        primaryStepper.setFractionDigits(digits);
        secondaryStepper.setFractionDigits(digits);
    }

    public void setPrimaryValue(final float value) {
        primaryStepper.setValue(value / scale);
    }

    /**
     * All three values are divided by this.scale and the primary's value is negated. Example:
     * this.scale 100, value 50, value2 200 and scale 10 pass 0.1 as first and third argument to
     * both, with -0.5 for the primary and 2.0 for the secondary.
     */
    public void setValueWithScale(final float value, final float value2, final float scale) {
        final float adjustedScale = scale / this.scale;
        primaryStepper.setRange(adjustedScale, -(value / this.scale), adjustedScale);
        secondaryStepper.setRange(adjustedScale, value2 / this.scale, adjustedScale);
    }

    public void setFromSnapshot(final StrategySettings.Limits snapshot) {
        setValueWithScale(snapshot.getLower(), snapshot.getUpper(), snapshot.getStep());
    }

    /**
     * Sets the prefix of both steppers, not only the primary; setSecondaryLabel likewise sets both
     * suffixes.
     */
    public void setPrimaryLabel(final String label) {
        primaryStepper.setPrefix(label);
        secondaryStepper.setPrefix(label);
    }

    public void setSecondaryLabel(final String label) {
        primaryStepper.setSuffix(label);
        secondaryStepper.setSuffix(label);
    }

    public void setSecondaryValue(final float value) {
        secondaryStepper.setValue(value / scale);
    }
}
