/*
 * Virtual spinner over Integer.MAX_VALUE positions that maps each position to a multiple of step,
 * shown through a PriceRule. If the rule allows fractions, the middle position is zero, earlier
 * positions are positive and later ones negative; otherwise the last position is zero and values
 * grow toward position 0. findPosition parses typed text, rounds it to a step and stores any
 * remainder in pendingFraction. valueAt reads that field, so after findPosition the whole grid
 * shifts to pass through the typed value.
 */
package app.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import control.Price;
import control.PriceRule;

import app.shared.util.BaseUIUtil;

import res.LayoutIds;

import utils.MessageUtils;

public class PriceSpinnerAdapter extends InflatedTextAdapter {	
	public final double step;
	public final PriceRule format;
	/**
	 * Remainder of the last parsed value beyond a whole step, set by findPosition's rounding
	 * branch to a value in (0, step); zero means items are plain multiples of step.
	 */
	public double pendingFraction = 0.; 
	/**
	 * Remainders smaller than this are dropped and the parsed value snaps to the nearest step.
	 */
	public final double tolerance; 
	public final int inputType;

	@Override
	public CharSequence getItemText(int position) {
		double value = valueAt(position);
		String formattedText = format.createPrice(value).toString();
		return BaseUIUtil.bidiWrapDefault(formattedText);
	}

	public PriceSpinnerAdapter(Context context, PriceRule format, double step) {
		super(context, LayoutIds.editorSpinnerItem);
		this.format = format;
		this.step = step;
		// input type depends on the price format
		int def;
		if (format.hasDigitsInLastPosition() || format.isFractional()) {
			// An infinite tolerance means that, in the rounding branch, parsed remainders are
			// always dropped, so these formats always land on exact steps.
			tolerance = Double.MAX_VALUE;
			def = InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_URI;
		} else {
			// With a step of 0.25 the tolerance is 0.0125.
			tolerance = 0.05 * step;
			def = InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}
		if (format.isFractionAllowed())
			def |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		inputType = def;
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	public Double getItem(int position) {
		return valueAt(position);
	}
	
	public final double valueAt(int position) {
		int count = getCount();
		int signIndex, negIndex;
		int sign;
		if (format.isFractionAllowed()) {
			// The middle position is zero; distance from it is the step count, and positions past
			// it are negative.
			signIndex = (count - 1) / 2;
			negIndex = Math.abs(position - signIndex);
			sign = (position > signIndex) ? -1 : 1;
		} else {
			signIndex = count - 1;
			// Without a sign, the last position is zero and each earlier position adds one step.
			negIndex = signIndex - position;
			sign = 1;
		}
		double offset;
		if (pendingFraction > 0.) {
			if (negIndex == 0)
				return 0.;
			// The grid is shifted by the remainder: with step 0.25 and pendingFraction 0.05,
			// negIndex 1 gives 0.05 and negIndex 6 gives 0.05 + 1.25 = 1.30.
			offset = pendingFraction + step * (negIndex - 1);
		} else {
			offset = step * negIndex;
		}
		return sign * offset;
	}

	@Override
	public int findPosition(CharSequence str) {
		Price price = format.parsePrice(BaseUIUtil.stripBidiChars(str.toString()));
		if (price == null)
			return -1;
		double px = price.getValue();
		double value = Math.abs(px);
		// Adding 0.5 before flooring rounds to the nearest step: 1.30 / 0.25 + 0.5 = 5.7, so
		// stepsL is 5.
		double stepsD = value / step + 0.5;
		int stepsL = (int)Math.floor(stepsD);
		int positiveIndex = (getCount() - 1) / 2;
		int negativeIndex = getCount() / 2;
		int steps;
		// When fractions are allowed, results past the middle index are clamped to the outermost
		// position on that side.
		if (format.isFractionAllowed() && (stepsL > positiveIndex && px > 0 || stepsL > negativeIndex && px < 0)) 
			steps = px < 0 ? negativeIndex : positiveIndex;
		else if (stepsL == Integer.MAX_VALUE) {
			// The flooring saturates at Integer.MAX_VALUE for huge values; one less keeps the
			// position at or above zero.
			steps = stepsL - 1;
			pendingFraction = 0.;
			MessageUtils.logError("Value at Price Editor Adapter : " + px + " >= Integer.MAX_VALUE * " + step);
		} else  {
			// Trace with step 0.25: 1.30 leaves 1.30 - 1.25 = 0.05, which is positive, so steps
			// becomes 6 and valueAt at six steps returns 1.30 again.
			pendingFraction = value - stepsL * step;
			if (Math.abs(pendingFraction) < tolerance) { // too close to an integer step
				pendingFraction = 0.;
				steps = stepsL;
			} else if (pendingFraction > 0)
				steps = stepsL + 1;
			else {
				// Rounding went up, so the remainder is negative: 1.40 rounds to 6 steps (1.50),
				// leaving -0.10, which becomes 0.15; six steps in the shifted grid give 0.15 +
				// 1.25 = 1.40.
				pendingFraction += step;
				steps = stepsL;
			}
		}
		int index;
		if (format.isFractionAllowed()) {
			positiveIndex = (getCount() - 1) / 2;
			// This is the inverse of valueAt: negative prices lie after the middle position and
			// positive prices before it.
			index = px < 0 ? positiveIndex + steps : positiveIndex - steps; 
		} else {
			index = getCount() - 1 - steps;
		}
		return index;
	}

	@Override
	public int getInputType() {
		return inputType;
	}
}
