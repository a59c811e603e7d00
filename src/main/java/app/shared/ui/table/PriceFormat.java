package app.shared.ui.table;

/** Pips of a price text for PipsView cells (BaseUIUtil.formatTrailingSpan shrinks that many trailing characters). */
public final class PriceFormat {
    private PriceFormat() {
    }

    /**
     * The number of trailing digits of the (last) price in text beyond two decimals, at most precision - 2,
     * the part BaseUIUtil.formatPipsPrice shows smaller; 0 when there is none.
     */
    public static int pipsCount(String text, int precision) {
        if (text == null) {
            return 0;
        }
        int dot = text.lastIndexOf('.');
        if (dot < 0) {
            return 0;
        }
        int end = dot + 1;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        if (end != text.length()) {
            return 0;
        }
        int pips = Math.min(end - dot - 1, precision) - 2;
        return Math.max(pips, 0);
    }
}
