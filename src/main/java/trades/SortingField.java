/*
 * Sort orders for trades, each exposing the code string from its constructor through getCode;
 * getEntries returns one EnumEntries list cached when the class loads.
 */
package trades;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SortingField {
    MOST_RECENT("most_recent"),
    SYMBOL_DESC("symbol_desc"),
    SYMBOL_ASC("symbol_asc"),
    ;
    private static final EnumEntries<SortingField> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String code;

    SortingField(String code) {this.code = code; }

    public static EnumEntries<SortingField> getEntries() { return $ENTRIES; }

    public final String getCode() { return code; }
}
