/*
 * Holds the label, value and extra text of one order field and defines equality between pairs:
 * labels and extras must match after CoreUtils.sanitize, and values must match as numbers when
 * both parse as doubles.
 */
package app.shared.activity.orders;

import text.CoreUtils;

public class OrderFieldPair {
    public final String label;
    public final String value;
    public final String extra;

    public OrderFieldPair(String label, String value, String extra) {
        this.label = label;
        this.value = value;
        this.extra = extra;
    }

    public String getValue() {
        return value;
    }

    public String getExtra() {
        return extra;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OrderFieldPair)) {
            return false;
        }
        OrderFieldPair other = (OrderFieldPair) obj;
        return CoreUtils.sanitize(label).equals(CoreUtils.sanitize(other.getLabel()))
                && CoreUtils.sanitize(extra).equals(CoreUtils.sanitize(other.getExtra()))
                && valuesMatch(value, other.getValue());
    }

    /**
     * Example: "1.50" and "1.5" parse to the same double and match, while "abc" and "ABC" fail to
     * parse, fall back to equals, and differ.
     */
    public final boolean valuesMatch(String current, String other) {
        // Numeric comparison is tried only when isNotBlank returns true for both; a failed parse
        // falls back to a text comparison.
        if (CoreUtils.isNotBlank(current) && CoreUtils.isNotBlank(other)) {
            try {
                return Double.parseDouble(current) == Double.parseDouble(other);
            } catch (NumberFormatException e) {
                return current.equals(other);
            }
        }
        // When either value is blank, the pair matches only if isEmpty holds for both.
        return CoreUtils.isEmpty(current) && CoreUtils.isEmpty(other);
    }
}
