package sab.gt.shared.activity.orders.orderentry;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Editor row types.
 */
public enum Oe2EditorType {
	/**
	 * Order Type row
	 */
	ORDER_TYPE,
	/**
	 * Limit Price row
	 */
	LIMIT_PRICE,
	/**
	 * Amount row
	 */
	AMOUNT,
	/**
	 * Quantity row
	 */
	QUANTITY,
	/**
	 * Time in Force row
	 */
	TIF,
	/**
	 * Account row
	 */
	ACCOUNT,
	/**
	 * Stop Price row
	 */
	STOP_PRICE,
	/**
	 * Order status details row
	 */
	ORDER_STATUS_DETAILS,
	/**
	 * Outside RTH
	 */
	OUTSIDE_RTH,
	/**
	 * Market Hours
	 */
	MARKET_HOURS;

	/**
	 * The entries list is built once from values(), so its order matches the declaration order.
	 */
	private static final EnumEntries<Oe2EditorType> ENTRIES = EnumEntriesKt.enumEntries(values());

	public static EnumEntries<Oe2EditorType> getEntries() {
		return ENTRIES;
	}
}
