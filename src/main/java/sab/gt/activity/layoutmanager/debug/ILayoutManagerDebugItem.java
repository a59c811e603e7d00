/*
 * Describes a debug list item by a string id and a kind; the kind enum tells a test row from a
 * full-screen row.
 */
package sab.gt.activity.layoutmanager.debug;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface ILayoutManagerDebugItem {
    String getId();
    ItemType getItemType();

    enum ItemType {
        /**
         * Ids follow declaration order, 0 then 1, so getId equals ordinal() for both constants;
         * inserting a constant out of order would break that match.
         */
        TEST_ROW(0),
        FULL_SCREEN_ROW(1);

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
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
