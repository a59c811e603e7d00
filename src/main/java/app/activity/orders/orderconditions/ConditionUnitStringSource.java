/*
 * Lists the three sources a condition's unit text can come from, and getEntries returns a
 * read-only Kotlin EnumEntries list created once, at class initialization, from values().
 */
package app.activity.orders.orderconditions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConditionUnitStringSource {
    NORMAL,

    MARKET_DATA,

    RECORD_CURRENCY;

    // Enum.entries alternative
    private static final EnumEntries<ConditionUnitStringSource> entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ConditionUnitStringSource> getEntries() {
        return entries;
    }
}
