/*
 * Trade filter fields, each paired with the lower-case code string that getCode returns;
 * getEntries returns a Kotlin EnumEntries list built once from values() in declaration order.
 */
package trades;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FilteringField {
    TRADE_ID("trade_id"),
    ACCOUNT_ID("account_id"),
    SEC_TYPE("sec_type"),
    SYMBOL("symbol"),
    ORDER_TYPE("order_type"),
    ;
    private static final EnumEntries<FilteringField> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String code;

    FilteringField(String code) {this.code = code; }

    public static EnumEntries<FilteringField> getEntries() { return $ENTRIES; }

    public final String getCode() { return code; }
}
