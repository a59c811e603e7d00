/*
 * Formats a scaled long value against a denominator or scale.
 */
package app.study;

public interface ValueFormatter {
    String format(long value, long scale);
}
