/*
 * Five request states; getEntries returns them as Kotlin EnumEntries built once from values().
 */
package utils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RequestState {
    NotQueued,
    Queued,
    Ongoing,
    Finished,
    Failed;

    public static EnumEntries<RequestState> getEntries() {
        return $ENTRIES;
    }

    private static final  EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
