/*
 * Fixed set of market-data state keys, each pairing a one-character code with a localized label,
 * plus static tests that ask whether a status string carries a given code. Every test funnels into
 * matches, a case-sensitive substring search, so one status string can carry several codes at once
 * and pass several tests. find and parse pick a single key from such a string by array order.
 */
package control;

import app.strings.UiStrings;
import text.CoreUtils;

public class ContractKey {
    /**
     * Returned by find and parse when no code matches.
     */
    public static final ContractKey EMPTY = new ContractKey("E", "");
    /** The state of data with no special market data state. */
    public static final ContractKey DEFAULT = EMPTY;
    public static final ContractKey RESTRICTED = new ContractKey("R", UiStrings.getString(UiStrings.MKT_DATA_RESTRICTED));
    public static final ContractKey DELAYED = new ContractKey("D", UiStrings.getString(UiStrings.MKT_DATA_DELAYED));
    public static final ContractKey NOT_AVAILABLE = new ContractKey("N", UiStrings.getString(UiStrings.MKT_DATA_NOT_AVAILABLE));
    public static final ContractKey FROZEN = new ContractKey("F", UiStrings.getString(UiStrings.MKT_DATA_FROZEN));
    public static final ContractKey ZERO = new ContractKey("Z", UiStrings.getString(UiStrings.MKT_DATA_ZERO));
    public static final ContractKey SNAPSHOT = new ContractKey("S", UiStrings.getString(UiStrings.MKT_DATA_SNAPSHOT));
    public static final ContractKey INDICATIVE = new ContractKey("i", UiStrings.getString(UiStrings.MKT_DATA_INDICATIVE));
    public static final ContractKey VIRTUAL = new ContractKey("v", UiStrings.getString(UiStrings.MKT_DATA_VIRTUAL));
    public static final ContractKey PROFESSIONAL = new ContractKey("P", UiStrings.getString(UiStrings.MKT_DATA_PROFESSIONAL));
    public static final ContractKey PAPER = new ContractKey("p", UiStrings.getString(UiStrings.MKT_DATA_PAPER));
    public static final ContractKey BOOK = new ContractKey("B", UiStrings.getString(UiStrings.MKT_DATA_BOOK));
	public static final ContractKey DISPLAY = new ContractKey("d", UiStrings.getString(UiStrings.MKT_DATA_DISPLAY));
    /**
     * Candidate order for find: with input "DF" it returns DELAYED, since DELAYED comes before
     * FROZEN.
     */
    public static final ContractKey PREFERRED[] = new ContractKey[]{RESTRICTED, DELAYED, NOT_AVAILABLE, FROZEN, ZERO, SNAPSHOT, INDICATIVE};
    public static final ContractKey LIVE_TYPES[] = new ContractKey[]{PROFESSIONAL, PAPER};
    public final String origin;
    public final String label;

    public ContractKey(String origin, String label) {
        this.origin = origin;
        this.label = label;
    }

    /**
     * Returns the first key in opts whose code occurs in input, or EMPTY when none does.
     */
    public static ContractKey find(ContractKey opts[], String input) {
        for (ContractKey opt : opts) {
            if (opt.matches(input))
                return opt;
        }
        return EMPTY;
    }

    /**
     * A snapshot-only string yields PROFESSIONAL outright; otherwise PROFESSIONAL beats PAPER by
     * LIVE_TYPES order. Example: "ip" gives PROFESSIONAL, "p" gives PAPER, "iZ" gives EMPTY.
     */
    public static ContractKey parse(String input) {
        return isSnapshotOnly(input) ? PROFESSIONAL : find(LIVE_TYPES, input);
    }

    public static boolean isBook(String input) {
        return BOOK.matches(input);
    }

    /**
     * True for the delayed or frozen codes; the RESTRICTED code "R" itself is tested by
     * isRestrictedOrSnapshot.
     */
    public static boolean isRestricted(String input) {
        return DELAYED.matches(input) || FROZEN.matches(input);
    }

    public static boolean isPaper(String input) {
        return PAPER.matches(input);
    }

    public static boolean isZero(String input) {
        return ZERO.matches(input);
    }

    /**
     * && binds tighter than ||, so this reads: not virtual, and either indicative without zero or
     * professional/paper. Example: "Pv" is false, "P" and "i" are true, "iZ" is false.
     */
    public static boolean isFrozenOrIndicative(String input) {
        return !isVirtual(input) && (!isZero(input) && isIndicative(input) || isProfessionalOrPaper(input));
    }

    public static boolean isIndicative(String input) {
        return INDICATIVE.matches(input);
    }

    public static boolean isSnapshotOnly(String input) {
        return !isZero(input) && isIndicative(input) && !isVirtual(input);
    }

	public static boolean isDisplay(String input) {
		return DISPLAY.matches(input);
	}

    public static boolean isRestrictedOrSnapshot(String input){
        return RESTRICTED.matches(input) || SNAPSHOT.matches(input) || INDICATIVE.matches(input);
    }

    public static boolean isProfessional(String input) {
        return PROFESSIONAL.matches(input);
    }

    public static boolean isProfessionalOrPaper(String input) {
        return isProfessional(input) || isPaper(input);
    }

    public static boolean isVirtual(String input) {
        return VIRTUAL.matches(input);
    }

    /**
     * Case-sensitive substring test, so "p" (PAPER) never matches a string that holds only "P"
     * (PROFESSIONAL).
     */
    public boolean matches(String input) {
        return CoreUtils.isNotEmpty(input) ? input.contains(origin) : false;
    }

    public String toString() {
        return "MktDataAvailability[" + label + "]";
    }

    public static boolean isSnapshot(String input) {
        return isSnapshotOnly(input);
    }
}
