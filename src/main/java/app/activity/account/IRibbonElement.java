/*
 * Lets a ribbon element report which of three kinds it is; each enum constant carries a fixed
 * integer id (0, 1, 2), read through getId.
 */
package app.activity.account;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IRibbonElement {

    enum RibbonElementType {
        REGULAR(0), NLV_AND_PNL_METRICS(1), FUNDS_ON_HOLD(2);

        /**
         * Built once from values(), so getEntries returns the same shared list on every call.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final int id;

        RibbonElementType(int id) {
            this.id = id;
        }

        public static EnumEntries<RibbonElementType> getEntries() {
            return $ENTRIES;
        }

        public final int getId() {
            return id;
        }
    }

    RibbonElementType getRibbonElementType();
}
