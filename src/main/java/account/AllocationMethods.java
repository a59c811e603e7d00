/*
 * Lists the allocation methods, each with a one-character key and a localized display name that is
 * read once, when the enum is initialized. Lookups go by key or by display name, ignoring case,
 * and return null when nothing matches. INVALID appears in values(), but possibleValues drops it,
 * so the result holds only the other four methods.
 */
package account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.strings.UiStrings;
import utils.MessageUtils;

/**
 * Allocation methods, each with a key character and a display name.
 */
public enum AllocationMethods {

    EqualQuantity('E', UiStrings.get(UiStrings.EQUAL_QUANTITY)),
    AvailableEquity('A', UiStrings.get(UiStrings.AVAILABLE_EQUITY)),
    NetLiq('N', UiStrings.get(UiStrings.NET_LIQ)),
    PctChange('P', UiStrings.get(UiStrings.PCT_CHANGE)),
    INVALID('\uDBFF', UiStrings.get(UiStrings.INVALID));

    private final char m_key;
    private final String m_displayName;

    private AllocationMethods(char key, String displayName) {
        m_key = key;
        m_displayName = displayName;
    }

    public static AllocationMethods findByKey(final char key) {
        for (AllocationMethods m : values()) {
            if (m.getKey() == key) {
                return m;
            }
        }
        return null;
    }

    /**
     * Compares against the names stored at initialization, so the text must be in the language
     * that was loaded then.
     */
    public static AllocationMethods findByString(final String displayName) {
        for (AllocationMethods m : values()) {
            if (MessageUtils.equalsIgnoreCaseSafe(m.getDisplayValue(), displayName)) {
                return m;
            }
        }
        return null;
    }

    public static List<AllocationMethods> possibleValues() {
        // Copies values() into a mutable list before removing INVALID, so callers may change the
        // returned list.
        final List<AllocationMethods> list = new ArrayList<AllocationMethods>(Arrays.asList(values()));
        list.remove(INVALID);
        return list;
    }

    public String getDisplayValue() {
        return m_displayName;
    }

    public char getKey() {
        return m_key;
    }

    @SuppressWarnings("nls")
    @Override
    public String toString() {
        // Prints the display name followed by the key in parentheses.
        return getDisplayValue() + "(" + getKey() + ")";
    }
}
