/*
 * A fixed set of security event types, each with a char code, several labels and a priority, built
 * as static constants. Every constructor adds the new instance to ALL_VALUES, which fromLabel
 * searches in creation order. fromCode, fromName and fromChar resolve input through switches and
 * fall back to UNKNOWN. Equality compares codes, the is-methods compare against the constants by
 * identity, and getOpposite swaps BUY and SELL.
 */
package control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import res.StringIds2;

import app.compat.AndroidResources;
import app.strings.UiStrings;
import text.CoreUtils;
import utils.MessageUtils;

public class SecurityEventType
{

    // must be initialized before any instance is created: every constructor registers itself here
    public static final List ALL_VALUES = new ArrayList();

    /**
     * Empty label, code '?', and the largest int as priority, above every other type's 1 to 16. It
     * is created first, so it is first in ALL_VALUES.
     */
    public static final SecurityEventType UNKNOWN = new SecurityEventType('?', "", Integer.MAX_VALUE);

    /**
     * BUY and SELL are the only types with a short label, taken from AndroidResources;
     * getDisplayLabel falls back to the main label for every other type.
     */
    public static final SecurityEventType BUY = new SecurityEventType('B',  UiStrings.getString(UiStrings.BUY_LABEL), AndroidResources.getString(StringIds2.BUY_SHORT_LABEL), UiStrings.getString(UiStrings.BUY_SECONDARY_LABEL), UiStrings.getString(UiStrings.BUY_TERTIARY_LABEL), 1);
    public static final SecurityEventType SELL = new SecurityEventType('S',  UiStrings.getString(UiStrings.SELL_LABEL), AndroidResources.getString(StringIds2.SELL_SHORT_LABEL), UiStrings.getString(UiStrings.SELL_SECONDARY_LABEL), UiStrings.getString(UiStrings.SELL_TERTIARY_LABEL), 2);
    /**
     * The five-argument form sets the secondary and tertiary labels and leaves the short label
     * null.
     */
    public static final SecurityEventType EXERCISE = new SecurityEventType('E',  UiStrings.getString(UiStrings.EXERCISE_LABEL), UiStrings.getString(UiStrings.EXERCISE_SECONDARY_LABEL), UiStrings.getString(UiStrings.EXERCISE_LABEL), 3);
    /**
     * The three-argument form uses the label for both the secondary and the tertiary label.
     */
    public static final SecurityEventType LAPSE = new SecurityEventType('L',  UiStrings.getString(UiStrings.LAPSE_LABEL), 4);
    public static final SecurityEventType ASSIGNED = new SecurityEventType('A',  UiStrings.getString(UiStrings.ASSIGNED_LABEL), UiStrings.getString(UiStrings.ASSIGNED_LABEL),  UiStrings.getString(UiStrings.ASSIGNED_LABEL), 5);
    public static final SecurityEventType EXPIRED = new SecurityEventType('X',  UiStrings.getString(UiStrings.EXPIRED_LABEL), UiStrings.getString(UiStrings.EXPIRED_LABEL),  UiStrings.getString(UiStrings.EXPIRED_LABEL), 6);
    public static final SecurityEventType AUTOEXERCISE = new SecurityEventType('U',  UiStrings.getString(UiStrings.AUTOEXERCISE_LABEL), 7);

    public static final SecurityEventType INVEST = new SecurityEventType('I',  UiStrings.getString(UiStrings.INVEST_LABEL), 8);
    public static final SecurityEventType DIVEST = new SecurityEventType('D',  UiStrings.getString(UiStrings.DIVEST_LABEL), 9);
    public static final SecurityEventType REBALANCE = new SecurityEventType('R',  UiStrings.getString(UiStrings.REBALANCE_LABEL), 10);
    public static final SecurityEventType INTENT_TO_DELIVER = new SecurityEventType('V',  UiStrings.getString(UiStrings.INTENT_TO_DELIVER_LABEL), 11);
    public static final SecurityEventType INTENT_TO_RECEIVE = new SecurityEventType('C',  UiStrings.getString(UiStrings.INTENT_TO_RECEIVE_LABEL), 12);
    public static final SecurityEventType REQUEST_TO_DELIVER = new SecurityEventType('T',  UiStrings.getString(UiStrings.REQUEST_TO_DELIVER_LABEL), 13);
    public static final SecurityEventType EXCHANGE = new SecurityEventType('F',  UiStrings.getString(UiStrings.EXCHANGE_LABEL), UiStrings.getString(UiStrings.EXCHANGE_SECONDARY_LABEL), UiStrings.getString(UiStrings.EXCHANGE_LABEL), 14);
    public static final SecurityEventType NETTING = new SecurityEventType('N',  UiStrings.getString(UiStrings.NETTING_LABEL), 15);
    /**
     * Code '~' appears in neither fromCode nor fromName, so CANCEL can only be found by fromLabel
     * matching its label.
     */
    public static final SecurityEventType CANCEL = new SecurityEventType('~',  UiStrings.getString(UiStrings.CANCEL_LABEL), 16);

    public final char code;
    public final String label;
    public final String shortLabel;
    public final String secondaryLabel;
    public final String tertiaryLabel;
    public final int priority;

    public SecurityEventType(char aCode, String aLabel, int priority){
        this(aCode, aLabel, null, aLabel, aLabel, priority);
    }

    public SecurityEventType(char aCode, String aLabel, String secondaryLabel, String tertiaryLabel, int priority){
        this(aCode, aLabel, null, secondaryLabel, tertiaryLabel, priority);
    }


    /**
     * Registers every instance, including any made later with new, so fromLabel also searches
     * those.
     */
    public SecurityEventType(char aCode, String aLabel, String aShortLabel, String secondaryLabel, String tertiaryLabel, int priority) {
        code = aCode;
        label = aLabel;
        shortLabel = aShortLabel;
        this.secondaryLabel = secondaryLabel;
        this.tertiaryLabel = tertiaryLabel;
        ALL_VALUES.add(this);
        this.priority = priority;
    }

    public static boolean isKnown(SecurityEventType securityEventType) {
        // Compares by identity, so only the UNKNOWN constant itself counts as unknown.
        return securityEventType != null && securityEventType != UNKNOWN;
    }

    public static SecurityEventType fromCode(char code) {
        // Fifteen codes are mapped; '?', '~' and any other character give UNKNOWN.
        switch (code) {
            case 'B': return BUY;
            case 'S': return SELL;
            case 'E': return EXERCISE;
            case 'A': return ASSIGNED;
            case 'L': return LAPSE;
            case 'X': return EXPIRED;
            case 'U': return AUTOEXERCISE;
            case 'I': return INVEST;
            case 'D': return DIVEST;
            case 'R': return REBALANCE;
            case 'V': return INTENT_TO_DELIVER;
            case 'C': return INTENT_TO_RECEIVE;
            case 'T': return REQUEST_TO_DELIVER;
            case 'F': return EXCHANGE;
            case 'N': return NETTING;
        }
        return SecurityEventType.UNKNOWN;
    }


    /**
     * Returns UNKNOWN for input that CoreUtils.isEmpty treats as empty. Otherwise the first type
     * in ALL_VALUES order whose label is equal wins. If none matches, the first character is tried
     * as a code: "XYZ", matching no label, goes to fromCode('X') and gives EXPIRED.
     */
    public static SecurityEventType fromLabel(String label) {
        if (CoreUtils.isEmpty(label)) {
            return UNKNOWN;
        }
        SecurityEventType result = null;
        for (Iterator iterator = ALL_VALUES.iterator(); iterator.hasNext();) {
            SecurityEventType securityEventType = (SecurityEventType) iterator.next();
            if (CoreUtils.stringsEqual(securityEventType.getLabel(), label)) {
                result = securityEventType;
                break;
            }
        }
        if (result == null) {
            // no label matched: fall back to the first character as a code
            result = fromCode(label.charAt(0));
        }
        return result;
    }

    /**
     * Matching is exact and case-sensitive, so "buy" and "CANCEL" both give UNKNOWN. A null name
     * makes the String switch throw NullPointerException.
     */
    public static SecurityEventType fromName(String name) {
        switch (name) {
            case "BUY" : return BUY;
            case "SELL" : return SELL;
            case "EXERCISE" : return EXERCISE;
            case "ASSIGNED" : return ASSIGNED;
            case "LAPSE" : return LAPSE;
            case "EXPIRED" : return EXPIRED;
            case "AUTOEXERCISE" : return AUTOEXERCISE;
            case "INVEST": return INVEST;
            case "DIVEST": return DIVEST;
            case "REBALANCE": return REBALANCE;
            case "INTENT_TO_DELIVER": return INTENT_TO_DELIVER;
            case "INTENT_TO_RECEIVE": return INTENT_TO_RECEIVE;
            case "REQUEST_TO_DELIVER": return REQUEST_TO_DELIVER;
            case "EXCHANGE": return EXCHANGE;
            case "NETTING": return NETTING;
        }
        return UNKNOWN;
    }    


    public char getCode() {
        return code;
    }

    /**
     * Two instances are equal when they have the same class and the same code; the labels and
     * priority are not compared.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SecurityEventType that = (SecurityEventType) o;
        if (code != that.getCode()) {
            return false;
        }
        return true;
    }

    /**
     * Swaps BUY and SELL; for every other type it logs a warning and returns null, which callers
     * must handle.
     */
    public SecurityEventType getOpposite() {
        if (isBuy()) {
            return SELL;
        } else if (isSell()) {
            return BUY;
        } else {
            MessageUtils.logWarning("invalid side=" + this + " to getOppositeSide");
            return null;
        }
    }

    /**
     * Identity test: another instance with code 'B' is equal to BUY but still returns false here.
     */
    public boolean isBuy() {
        return this == BUY;
    }

    public boolean isExpiryRelated() {
        return this == EXERCISE || this == LAPSE || this == AUTOEXERCISE;
    }

    public int hashCode() {
        // The hash comes from the label, so label must be non-null when hashCode is called.
        return label.hashCode();
    }

    public boolean isPortfolioMove() {
        return this == INVEST || this == DIVEST || this == REBALANCE;
    }

    public boolean isDeliveryIntent() {
        return this == INTENT_TO_DELIVER || this == INTENT_TO_RECEIVE || this == REQUEST_TO_DELIVER;
    }

    public boolean isSell() {
        return this == SELL;
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayLabel() {
        // BUY and SELL show their short label; every other type shows its main label.
        return shortLabel == null ? label : shortLabel;
    }

    public int getPriority() {
        return priority;
    }

    public String getSecondaryLabel() {
        return secondaryLabel;
    }

    public String getTertiaryLabel() {
        return tertiaryLabel;
    }

    public String toString() {
        return label;
    }

    /**
     * A null Character gives UNKNOWN; otherwise the value is unboxed and passed to fromCode.
     */
    public static SecurityEventType fromChar(Character code) {
        return code == null ? UNKNOWN : fromCode(code.charValue());
    }
}
