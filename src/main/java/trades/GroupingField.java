/*
 * Trade grouping fields mapped to lower-case codes through getCode; getEntries shares one
 * EnumEntries list built from values() when the class loads.
 */
package trades;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum GroupingField {
    TRADE_ID("trade_id"),
    ACCOUNT_ID("account_id"),
    ;
    private static final EnumEntries<GroupingField> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String code;

    GroupingField(String code) {this.code = code; }

    public static EnumEntries<GroupingField> getEntries() { return $ENTRIES; }

    public final String getCode() { return code; }
}
