/*
 * A MarginPair of two strings that counts as complete only when neither first nor second is blank;
 * isComplete returns false for a null pair.
 */
package utils;

import text.CoreUtils;

public class FilledPair extends MarginPair {

    public FilledPair(String first, String second) {
        super(first, second);
    }

    public static boolean isComplete(FilledPair pair) {
        return pair != null && pair.hasBothValues();
    }

    public boolean hasBothValues() {
        return CoreUtils.isNotBlank((CharSequence)this.first) && CoreUtils.isNotBlank((CharSequence)this.second);
    }

}
