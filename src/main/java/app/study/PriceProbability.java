/*
 * Parses one probability entry from a reply: a numeric probability and its label. The percent text
 * is formatted on first request and cached.
 */
package app.study;

import java.text.NumberFormat;

import fix.tag.FieldTags;
import utils.NumberUtils;
import fix.message.SettingsStore;

public class PriceProbability {
    public static final NumberFormat PERCENT_FORMAT;

    static {
        // Percent format for the app's locale with exactly two decimals, so 0.1234 is shown as
        // 12.34 percent; symbol placement follows the locale.
        PERCENT_FORMAT = NumberFormat.getPercentInstance(NumberUtils.locale);
        PERCENT_FORMAT.setMaximumFractionDigits(2);
        PERCENT_FORMAT.setMinimumFractionDigits(2);
    }

    public final double probability;
    public final String label;

    public String formattedCache;

    public PriceProbability(SettingsStore pr) {
        this.probability = Double.parseDouble(FieldTags.probabilityTag.read(pr));
        this.label = FieldTags.labelTag.read(pr);
    }

    public String getFormattedPercent() {
        if (formattedCache == null) formattedCache = PERCENT_FORMAT.format(probability);
        return formattedCache;
    }
}
