/*
 * Defines the three Give page flags (details, search and donate) as WebPageFlag instances, and
 * offers static checks over a raw list of page flags, each built from the inherited containsFlag
 * lookup.
 */
package app.give;

import java.util.List;

import app.shared.web.WebPageFlag;

public class CollectionUtils2 extends WebPageFlag {

    public static final CollectionUtils2 DETAILS = new CollectionUtils2("give_details");
    public static final CollectionUtils2 SEARCH = new CollectionUtils2("give_search");
    public static final CollectionUtils2 DONATE = new CollectionUtils2("give_donate");

    public CollectionUtils2(String flag) {
        super(flag);
    }

    /**
     * True only when ignoreSafeArea is present and none of longDisclosure, DETAILS or DONATE is;
     * SEARCH does not affect the result.
     */
    public static boolean hasIgnoreSafeAreaOnly(List flags) {
        return !containsFlag(longDisclosure, flags) && !containsFlag(DETAILS, flags)
                && !containsFlag(DONATE, flags) && containsFlag(ignoreSafeArea, flags);
    }

    public static boolean isDonate(List flags) {
        return containsFlag(DONATE, flags);
    }

    /** A Give (Impact) page: its display rules carry one of the give flags (details, search or donate). */
    public static boolean containsImpactFlag(List flags) {
        return containsFlag(DETAILS, flags) || containsFlag(SEARCH, flags) || containsFlag(DONATE, flags);
    }
}
