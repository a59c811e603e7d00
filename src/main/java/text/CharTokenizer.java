/*
 * Splits a string into tokens at any one of a set of single-character delimiters, returning one
 * token per nextToken call. position starts at -1, so the first token begins at index 0, and it
 * ends at the input length once the last token is taken.
 */
package text;

public class CharTokenizer {

    public final String input;
    public final char[] delimiters;

    //points the position of last delimiter
    public int position = -1;

    public CharTokenizer(String input, String delimiters) {
        this.input = input;
        this.delimiters = delimiters.toCharArray();
    }

    //nearest delimiter after the current position, or the end of input
    public final int indexOfNextDelimiter() {
        // Reaching the input length means the last token was already returned, so -1 signals that
        // no tokens remain.
        if (position == input.length()) {
            return -1;
        }

        int nearest = -1;
        for (int i = 0; i < delimiters.length; i++) {
            int index = input.indexOf(delimiters[i], position + 1);
            if (index != -1 && (nearest == -1 || index < nearest)) {
                nearest = index;
            }
        }

        return nearest != -1 ? nearest : input.length();
    }

    /**
     * For "a,,b" with "," the calls return "a", "", "b" and then null; an empty input returns one
     * empty token before null.
     */
    public String nextToken() {
        int start = position + 1;
        int end = indexOfNextDelimiter();
        position = end;
        if (end == -1) {
            return null;
        }

        return input.substring(start, end);
    }

}
