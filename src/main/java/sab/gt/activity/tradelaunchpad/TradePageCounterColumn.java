/*
 * Common type for trade page counter columns, each reporting a numeric Type id that tells counters
 * (0) from separators (1).
 */
package sab.gt.activity.tradelaunchpad;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface TradePageCounterColumn {
	enum Type {
		TradePageCounter(0),
		Separator(1);

		/**
		 * Built once from values(), so getEntries lists the types in declaration order.
		 */
		private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

		Type(int id) {
			this.id = id;
		}

		private final int id;

		public static EnumEntries<Type> getEntries() {
			return $ENTRIES;
		}

		public final int getId() {
			return id;
		}
	}

	int getTypeId();
}
