/*
 * Contract for rows of the pending OCA order list: each row gives an id and an ItemType, whose
 * numeric code follows declaration order, with 0 for orders, 1 for the header and 2 for the
 * footer.
 */
package sab.gt.activity.orders.pendingOcaOrderList;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IPendingOcaOrderItem {
    enum ItemType {
        OCA_ORDER(0),

        HEADER(1),
        FOOTER(2);

        ItemType(int id) {
            this.id = id;
        }

        private final int id;

        public final int getId() {
            return id;
        }


        // Enum.entries alternative
        private static final EnumEntries<ItemType> entries = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<ItemType> getEntries() {
            return entries;
        }
    }

    String getId();

    ItemType getItemType();
}
