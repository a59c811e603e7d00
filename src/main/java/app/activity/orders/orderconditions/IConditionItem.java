/*
 * Contract for rows in the order conditions list: each item supplies a string id and a
 * ConditionItemType. isEnabled has a default body that delegates to the nested ConditionItemUtils
 * helper, and the type enum carries its own numeric code.
 */
package app.activity.orders.orderconditions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IConditionItem {
    String getId();

    ConditionItemType getItemType();
    default boolean isEnabled() {
        return ConditionItemUtils.isDisabled(this);
    }

    enum ConditionItemType {
        HEADER(0),
        GFIS_AD(1),
        MODIFICATION_DISCLAIMER(2),

        ALLOW_EXT_HOURS(3),

        INFO_BANNER(4),

        AVAILABLE_CONDITION_ITEM(5),

        AND_OR(6),

        CONDITION_CELL_PRICE(7),
        CONDITION_CELL_TOOL_WITH_LABEL(8),
        CONDITION_CELL_INSTRUMENT_TRADED(9),
        CONDITION_CELL_USER_METRICS(10),
        CONDITION_CELL_DATE_TIME(11),

        GROUP_VERTICAL_EDGE(12),

        PLACEHOLDER(13);

        ConditionItemType(int id) {
            this.id = id;
        }


        /**
         * Each constant's code equals its declaration position, running 0 for HEADER through 13
         * for PLACEHOLDER with no gaps, and getId returns it.
         */
        private final int id;

        public final int getId() {
            return id;
        }

        // Enum.entries alternative
        private static final EnumEntries<ConditionItemType> entries = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<ConditionItemType> getEntries() {
            return entries;
        }
    }

    abstract class ConditionItemUtils {
        public static boolean isDisabled(IConditionItem item) {
            return false;
        }
    }
}
