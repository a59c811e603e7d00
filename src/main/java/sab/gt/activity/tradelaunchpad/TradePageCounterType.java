/*
 * The kinds of trade page counters, with their entries built once from values().
 */
package sab.gt.activity.tradelaunchpad;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TradePageCounterType {
	ORDERS,
	TRADES,
	ITM_OPTIONS,
	RECURRING;

	private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

	public static EnumEntries<TradePageCounterType> getEntries() {
		return $ENTRIES;
	}
}
