/*
 * Describes a debug cell by a string id and a kind; the kind enum maps each constant to a fixed
 * integer, with TEST_CELL as its only constant.
 */
package sab.gt.activity.layoutmanager.debug;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface ILayoutManagerDebugCell {
    String getId();
    ItemType getItemType();

    enum ItemType {
        TEST_CELL(0);

        /**
         * Built once from values(), so getEntries returns the same list on every call.
         */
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
