/*
 * Navigation menu tree-node contract that adds a Type telling which kind of row an item is. Each
 * Type constant carries a fixed int value, and getEntries exposes the constants as a Kotlin
 * EnumEntries list built once from values().
 */
package app.activity.navmenu;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import app.shared.ui.TreeAdapter;

public interface NavMenuItem extends TreeAdapter.TreeNode {

	Type getType();


	/**
	 * Values are not contiguous: 14, 25, 28, 29 and 36 are skipped, so from PENDING_TASKS_OPEN_URL
	 * on, a value differs from the ordinal; for example, ordinal 14 has value 15.
	 */
	public enum Type {
        HEADER(0),
        FOOTER(1),
        BASIC_TWS(2),
        TOP_ACTIONS(3),
        EXPANDABLE(4),
        EXPANDED(5),
        EXPANDED_ACCOUNT(6),
        EXPANDED_TRANSFERS(7),
        EXPANDED_RESEARCH(8),
        EXPANDED_HELP(9),
        SPACING(10),
        DEBIT_CARD(11),
        TWO_FACTOR_TWS(12),
        FRIEND_REFERRAL(13),
        PENDING_TASKS_OPEN_URL(15),
        LOG_OUT(16),

        IMPACT_ACCOUNT_SUMMARY(17),
        BASIC_IMPACT(18),
        TWO_FACTOR_IMPACT(19),
        ADS(20),
        PENDING_TASKS_OPEN_URL_IMPACT(21),
        EXCESS_LIQUIDITY(22),
        COMPLETE_APPLICATION(23),
        EXPANDED_TRADE(24),
		CARBON_OFFSETS(26),
		IMPACT_FRIEND_REFERRAL(27),

		ACCOUNT_MENU_TOP_ACTION_BUTTON(30),
		ACCOUNT_MENU_ACTION_BUTTONS(31),
		SESSION_PAUSED(32),
		ACCOUNT_MENU_GENERAL_ITEM(33),
        DIVIDER(34),
        ACCOUNT_SELECTOR(35),

		NAV_MENU_DEPRECATION_BANNER(37),
        ALL_BALANCES(38),
        ACCOUNT_SUMMARY(39),

        ACCOUNT_MENU_COLOR_DOT_ITEM(40),
        ACCOUNT_MENU_PROMINENT_REDIRECT_ITEM(41);

        public final int getValue() {
            return value;
        }

        private final int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * Built once when the enum is initialised and shared by every getEntries call.
         */
        private static final EnumEntries<Type> entries = EnumEntriesKt.enumEntries(Type.values());

        public static EnumEntries<Type> getEntries() {
            return entries;
        }
    }
}
