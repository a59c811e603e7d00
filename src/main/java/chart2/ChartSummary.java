package chart2;

import fix.message.SettingsStore;
import fix.tag.FieldTags;

/**
 * The performance summary of an option strategy (the option chain's performance details): the
 * probability of profit and what it is based on, the maximum loss and return (numbers, or a text
 * such as an unlimited marker, as sent) and the break-even prices (", " separated).
 */
public class ChartSummary {
    private final String probabilityTitle;
    private final String probabilityDescription;
    private final String maxLoss;
    private final String maxReturn;
    private final String breakEvenValues;

    public ChartSummary(SettingsStore store) {
        probabilityTitle = FieldTags.PROBABILITY.get(store);
        probabilityDescription = FieldTags.PROBABILITY_BASIS.get(store);
        maxLoss = FieldTags.MAX_LOSS.raw(store);
        maxReturn = FieldTags.MAX_RETURN.raw(store);
        breakEvenValues = FieldTags.BREAK_EVEN_VALUES.get(store);
    }

    public String getProbabilityTitle() {
        return probabilityTitle;
    }

    public String getProbabilityDescription() {
        return probabilityDescription;
    }

    public String getMaxLoss() {
        return maxLoss;
    }

    public String getMaxReturn() {
        return maxReturn;
    }

    public String getBreakEvenValues() {
        return breakEvenValues;
    }
}
