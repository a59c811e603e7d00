/*
 * Describes a debug header cell by a string id and a kind, whose enum holds the single constant
 * HEADER_CELL.
 */
package sab.gt.activity.layoutmanager.debug;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface ILayoutManagerDebugHeaderCell {
    String getId();
    ItemType getItemType();

    enum ItemType {
        HEADER_CELL(0);

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
        /**
         * Unique only within this enum: TEST_CELL in the cell enum also uses 0, so the two kinds
         * cannot be told apart by integer alone.
         */
        private final int id;

        ItemType(int id) {
            this.id = id;
        }

        public final int getId() {
            return id;
        }

        public static EnumEntries<ItemType> getEntries() {
            return $ENTRIES;
        }
    }
}
