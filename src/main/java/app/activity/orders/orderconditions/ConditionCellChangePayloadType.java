/*
 * Single-constant enum for the kind of payload a condition cell change carries; getEntries returns
 * a Kotlin EnumEntries list built once from values().
 */
package app.activity.orders.orderconditions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConditionCellChangePayloadType {
            MARKET_DATA ;

    // Enum.entries alternative
    private static final EnumEntries<ConditionCellChangePayloadType> entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ConditionCellChangePayloadType> getEntries() {
        return entries;
    }
}
