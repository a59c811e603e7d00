/*
 * Splits text on a delimiter string of any length, moving position forward through the text. When
 * empty tokens are not allowed, runs of delimiters are skipped, and hasMoreTokens does that
 * skipping too, so it moves position and not only checks it.
 */
package text;

public class StringSplitter {

    public final String text;
    public final String delimiter;

    public int position;
    public boolean allowEmpty;

    public StringSplitter(String text, String delimiter) {
        this(text, delimiter, false);
    }

    public StringSplitter(String text, String delimiter, boolean allowEmpty) {
        this.text = text;
        this.delimiter = delimiter;
        this.allowEmpty = allowEmpty;
    }

    /**
     * Skips one delimiter at a time and checks again, so "a,,b" moves past both commas before
     * reporting the next token.
     */
    public boolean hasMoreTokens() {
        int index = text.indexOf(delimiter, position);
        if (!allowEmpty && index == position) {
            if (position < text.length() - 1) {
                position += delimiter.length();
                return hasMoreTokens();
            }

            // A delimiter at the very end leaves nothing to read.
            return false;
        }

        if (index == -1) {
            return position < text.length();
        }

        return true;
    }

    /**
     * For "a,,b" with "," the calls return "a", "b", then null; with empty tokens allowed they
     * return "a", "", "b"; a trailing delimiter, as in "a,", adds no token.
     */
    public String nextToken() {
        int index = text.indexOf(delimiter, position);
        if (index == -1) {
            if (position < text.length()) {
                String last = text.substring(position);
                position += last.length();
                return last;
            }

            return null;
        }

        if (!allowEmpty && position == index) {
            if (position < text.length() - 1) {
                position += delimiter.length();
                return nextToken();
            }

            return null;
        }

        String token = text.substring(position, index);
        // Moving past the whole delimiter makes the next search start after it.
        position = index + delimiter.length();

        return token;
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    public boolean isAllowEmpty() {
        return allowEmpty;
    }

}
