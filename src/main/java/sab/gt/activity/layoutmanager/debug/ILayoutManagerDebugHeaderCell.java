package sab.gt.activity.layoutmanager.debug;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import lombok.AllArgsConstructor;
import lombok.Getter;

public interface ILayoutManagerDebugHeaderCell {
    String getId();
    ItemType getItemType();

    @Getter
    @AllArgsConstructor
    enum ItemType {
        /**
         * Only constant; its id 0 matches TEST_CELL's id 0 in the cell enum, so ids repeat across
         * these enums.
         */
        HEADER_CELL(0);

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final int id;

        public static EnumEntries<ItemType> getEntries() {
            return $ENTRIES;
        }
    }
}
