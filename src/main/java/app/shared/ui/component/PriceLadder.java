/*
 * Models the prices behind a price wheel as one index space: a block of preset prices, each with
 * its own step, followed by an open-ended linear run from minValue in increments of step.
 * rebuild() fills the parallel values and steps lists from scale-based ranges (ruleCode) and
 * tens-based ranges (customSteps). priceAt, indexOfPrice and getCount then map between wheel
 * positions and prices, and stepFor and snapPrice look up the increment around a given price.
 * Neither the copy constructor nor the parcel carries the preset lists, so a copied or restored
 * instance has no presets until rebuild() runs.
 */
package app.shared.ui.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.util.Range;

import text.CoreUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import orders.OrderRulesResponse;

import utils.MessageUtils;

/**
 * Price ladder of the price wheel: bounds, default step and optional preset
 * values with their own step sizes.
 */
public class PriceLadder implements Parcelable {

    /**
     * Restores instances through the private Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<PriceLadder> CREATOR = new Creator<PriceLadder>() {
        @Override
        public PriceLadder createFromParcel(Parcel source) {
            return new PriceLadder(source);
        }

        @Override
        public PriceLadder[] newArray(int size) {
            return new PriceLadder[size];
        }
    };

    /**
     * Builds tens-based preset ranges up to maxZValue. For 50, 50/10 is whole, so it returns 1..10
     * by 1 and 10..50 by 10. For 25, 2.5 is fractional, so it returns only 1..11 by 1. For 10 or
     * less, only the second range can be added. rebuild() treats each upper bound as exclusive.
     */
    public List<Pair<Range<Double>, Double>> tenStepRanges(double maxZValue) {
        List<Pair<Range<Double>, Double>> ranges = new ArrayList<>();
        double ten = 10D;
        boolean fractional = isFractional(maxZValue / ten);
        if (maxZValue > ten) {
            ranges.add(new Pair<>(new Range<>(ten * 0.1, fractional ? ten + 1 : ten), 1D));
        }
        if (!fractional) {
            ranges.add(new Pair<>(new Range<>(ten, maxZValue), ten));
        }
        return ranges;
    }

    private Double lastPrice;
    private double maxValue;
    private double minValue = 0.0;
    private double step;
    private int ruleCode;
    private int decimalPlaces;
    /**
     * Only consulted by stepFor for a zero price; the copy constructor and the parcel leave it
     * null.
     */
    private Integer precision;
    private boolean customSteps;
    /**
     * Preset prices kept parallel to steps: steps.get(i) is the increment at values.get(i). Both
     * lists are filled only by rebuild().
     */
    private final List<Double> values = new ArrayList<>();
    private final List<Double> steps = new ArrayList<>();

    /**
     * Starts the linear run one step above zero and leaves it unbounded above, so getCount
     * saturates until setMaxValue narrows the range.
     */
    public PriceLadder(Double lastPrice, double step) {
        setLastPrice(lastPrice);
        setStep(step);
        setMinValue(step);
        setMaxValue(Double.MAX_VALUE);
    }

    /**
     * Copies scalar settings only; precision stays null and both preset lists start empty.
     */
    public PriceLadder(PriceLadder other) {
        this.lastPrice = other.lastPrice;
        this.maxValue = other.maxValue;
        this.minValue = other.minValue;
        this.step = other.step;
        this.decimalPlaces = other.decimalPlaces;
        this.customSteps = other.customSteps;
        this.ruleCode = other.ruleCode;
    }

    /**
     * Reads in writeToParcel order; a lastPrice that was null comes back as 0.0.
     */
    private PriceLadder(Parcel parcel) {
        lastPrice = parcel.readDouble();
        maxValue = parcel.readDouble();
        minValue = parcel.readDouble();
        step = parcel.readDouble();
        decimalPlaces = parcel.readInt();
        customSteps = parcel.readInt() == 1;
        ruleCode = parcel.readInt();
    }

    /**
     * Rounds fractional values to four decimals, half up, so sums such as 0.1 + 0.2 land on 0.3
     * and match entries in values by equality. Whole numbers pass through unchanged.
     */
    public static double roundPrice(double stepValue) {
        return isFractional(stepValue) ?
                BigDecimal.valueOf(stepValue)
                .setScale(4, RoundingMode.HALF_UP)
                .doubleValue() :
                stepValue;
    }

    /**
     * Reads ruleCode as a count of decimal places. For 2, 10^-2 is 0.01, so both 0.01..0.1 by 0.01
     * and 0.1..1 by 0.1 are returned. For 1, only the 0.1 range is returned. For 0 or a negative
     * code, nothing is returned.
     */
    public static List<Pair<Range<Double>, Double>> stepRangesForScale(int ruleCode) {
        List<Pair<Range<Double>, Double>> ranges = new ArrayList<>();
        double theoreticalStep = 1 / Math.pow(10, ruleCode);
        if (theoreticalStep <= 0.01) {
            ranges.add(new Pair<>(new Range<>(0.01, 0.1), 0.01));
        }
        if (theoreticalStep <= 0.1) {
            ranges.add(new Pair<>(new Range<>(0.1, 1D), 0.1));
        }
        return ranges;
    }

    /**
     * Anything MessageUtils.isNullOrZeroOrMax flags counts as whole; otherwise a value is
     * fractional when its floor and ceiling differ.
     */
    public static boolean isFractional(Double value) {
        return !MessageUtils.isNullOrZeroOrMax(value) && Math.floor(value) != Math.ceil(value);
    }

    public PriceLadder setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
        return this;
    }

    public PriceLadder setCustomSteps(boolean customSteps) {
        this.customSteps = customSteps;
        return this;
    }

    /**
     * Counts the presets plus the linear prices from minValue to maxValue inclusive, dividing by 1
     * when step is zero. Example: min 1, max 5, step 0.5 and 3 presets gives 8 + 1 + 3 = 12. The
     * int cast saturates at Integer.MAX_VALUE for huge ranges.
     */
    public int getCount() {
        return (int) Math.abs(
                (maxValue - minValue) /
                        (step != 0 ?
                                step :
                                1)
                        + 1
                        + values.size()
        );
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Returns the max label length for this wheel's values.
     *
     * @return the max label length for this wheel's values.
     */
    public int maxLabelLength() {
        return Math.max(Double.toString(maxValue).length(), Double.toString(minValue).length());
    }

    public PriceLadder copy() {
        return new PriceLadder(this);
    }

    public PriceLadder setRuleCode(int ruleCode) {
        this.ruleCode = ruleCode;
        return this;
    }

    /**
     * Finds the preset whose step applies to value, trying looser matches one after another before
     * falling back to step. With no presets it returns step at once.
     */
    public double stepFor(double value) {
        if (MessageUtils.isEmptyCollection(values)) {
            return step;
        }
        int valueIndex = values.indexOf(value);
        // A price above 1 with a fraction tries the nearest whole preset; for example, 2.6 looks
        // up 3.0.
        if (valueIndex == -1 && value > 1.0 && isFractional(value)) {
            valueIndex = values.indexOf((double) Math.round(value));
        }
        // Below 1, the price is truncated to tenths, so 0.37 becomes 0.3. Under 0.1 that gives 0,
        // so it is truncated to hundredths instead, and 0.057 becomes 0.05. A result of zero is
        // not looked up.
        if (valueIndex == -1 && value < 1.0) {
            double original = value;
            value = roundPrice((int)(value / 0.1) * 0.1);
            if (value == 0D) {
                double value2 = (int) (original / 0.01) * 0.01;
                value = roundPrice(value2);
            }
            if (value > 0D) {
                valueIndex = values.indexOf(value);
            }
        }
        if (valueIndex != -1) {
            return steps.get(valueIndex);
        }
        double maxZValue = getStep();
        final boolean fractional = isFractional(maxZValue / 10D);

        // When step/10 is whole, a price below step is matched to its multiple of ten; with step
        // 50, 37 looks up 30.
        if (value < maxZValue && !fractional) {
            valueIndex = values.indexOf(Math.floor(value / 10D) * 10D);
            if (valueIndex != -1) {
                return steps.get(valueIndex);
            }
        }
        // Zero gets 1 unless OrderRulesResponse.isInvalidMultiple rejects 1 for this precision;
        // every other unmatched price gets step.
        return MessageUtils.isZero(value) && !OrderRulesResponse.isInvalidMultiple(1D, precision) ?
                1D :
                step;
    }

    /**
     * Picks the increment for moving from priceValue. Without presets, or when nearestBid is set,
     * this is simply stepFor's result.
     */
    public double snapPrice(double priceValue, boolean nearestBid) {
        double optionPriceInTicks = stepFor(priceValue);
        if (MessageUtils.isEmptyCollection(values)) {
            return optionPriceInTicks;
        } else {
            if (nearestBid) {
                return optionPriceInTicks;
            }
            // A price whose whole part equals that of step gets the step of the last preset.
            if (Math.floor(priceValue) == Math.floor(step)) {
                return steps.get(steps.size() - 1);
            }
        }
        int stepIndex;
        // A preset (other than the first) whose whole part matches its own step's whole part takes
        // the previous preset's step. With presets 0.01..0.09 by 0.01 and then 0.1 by 0.1, price
        // 0.1 is at index 9, so this returns 0.01.
        if (Math.floor(priceValue) == Math.floor(optionPriceInTicks)) {
            stepIndex = values.indexOf(priceValue);
            if (stepIndex > 0) {
                return steps.get(stepIndex - 1);
            }
        }

        return optionPriceInTicks;
    }

    /**
     * Indexes below values.size() are presets, and later ones continue linearly. With 3 presets,
     * min 1 and step 0.5, index 5 is 1 + 2 * 0.5 = 2.0.
     */
    public double priceAt(int index) {
        return values.size() > index ?
                values.get(index) :
                minValue + (index - values.size()) * step;
    }

    /**
     * Inverse of priceAt: a preset match returns its own index; otherwise the linear position is
     * shifted past the presets and truncated. In the example above, 2.2 gives (int)(2.4 + 3) = 5.
     */
    public int indexOfPrice(double price) {
        int index = values.indexOf(price);
        return index != -1 ?
                index : (int) ((price
                - minValue
        ) / step + values.size());
    }

    /**
     * Regenerates the presets from scratch, scale ranges first and then tens ranges, so values is
     * ordered by range. Each range is walked from its lower bound while it stays below the upper
     * bound, adding the rounded step each time. A price that is already present is skipped, so
     * each price keeps one index. With ruleCode 2 this yields 0.01..0.09 and then 0.1..0.9, 18
     * presets in all.
     */
    public void rebuild() {
        if (!needsRebuild()) return;
        if (!values.isEmpty()) {
            values.clear();
        }
        if (!steps.isEmpty()) {
            steps.clear();
        }
        List<Pair<Range<Double>, Double>> ranges = new ArrayList<>();
        if (!CoreUtils.isZeroOrMaxInt(ruleCode)) {
            ranges.addAll(stepRangesForScale(ruleCode));
        }

        if (customSteps) {
            ranges.addAll(tenStepRanges(step));
        }
        for (Pair<Range<Double>, Double> preset : ranges) {
            Range<Double> range = preset.first;
            Double stepValue = roundPrice(preset.second);
            double lower = range.getLower();
            while (lower < range.getUpper()) {
                double newStep = roundPrice(lower + stepValue);
                if (!values.contains(lower)) {
                    values.add(lower);
                    steps.add(stepValue);
                }
                lower = newStep;
            }
        }
    }

    /**
     * True exactly when rebuild() would collect at least one range; when false, rebuild() leaves
     * the current lists as they are.
     */
    public boolean needsRebuild() {
        return customSteps || !CoreUtils.isZeroOrMaxInt(ruleCode);
    }

    public double getMaxValue() {
        return maxValue;
    }

    public PriceLadder setMaxValue(double maxZValue) {
        this.maxValue = maxZValue;
        return this;
    }

    public double getMinValue() {
        return minValue;
    }

    public PriceLadder setMinValue(double minZValue) {
        this.minValue = minZValue;
        return this;
    }

    public PriceLadder setPrecision(Integer precision) {
        this.precision = precision;
        return this;
    }

    public double getStep() {
        return step;
    }

    public PriceLadder setStep(double minimumStep) {
        this.step = minimumStep;
        return this;
    }

    /**
     * Writes the scalar fields only, with a null lastPrice written as 0.0; this order must match
     * the Parcel constructor.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(lastPrice != null ? lastPrice : 0.0D);
        parcel.writeDouble(maxValue);
        parcel.writeDouble(minValue);
        parcel.writeDouble(step);
        parcel.writeInt(decimalPlaces);
        parcel.writeInt(customSteps ? 1 : 0);
        parcel.writeInt(ruleCode);
    }

    public Double getLastPrice() {
        return lastPrice;
    }

    public PriceLadder setLastPrice(Double lastPrice) {
        this.lastPrice = lastPrice;
        return this;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }
}
