/*
 * Describes an item of the unlimited trades list by a string id and a kind. ItemType gives each
 * kind a fixed integer id from 0 to 3, set per constant rather than taken from its ordinal.
 */
package app.activity.trades.unlimited;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IUnlimitedTradeItem {

    String getId();
    ItemType getItemType();

    enum ItemType {
        TRADE(0),
        DATE_HEADER(1),
        ACCOUNT_HEADER(2),
        DISCLAIMER_FOOTNOTE(3);

        private static final EnumEntries<ItemType> $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final int id;

        ItemType(int id) {
            this.id = id;
        }

        public static EnumEntries<ItemType> getEntries() {
            return $ENTRIES;
        }

        public final int getId() {
            return id;
        }
    }
}
