/*
 * Names the situations in which order rules apply and groups them through static predicates that
 * test a hint against fixed subsets of the constants.
 */
package orders;

public enum OrderRulesType {
	INITIAL,
	INITIAL_LIMIT,
	ORDER_TYPE_CHANGE,
	ATTACH_PROFIT_TAKER,
	ATTACH_STOP_LOSS,
	ATTACH_BRACKET,
	SIDE_CHANGE,
	PRICE_CAP_CHANGE,
	PRICE_CAP_CHANGE_AND_SAVE,
	ON_RESUME;

	/**
	 * ATTACH_BRACKET is not part of this group.
	 */
	public static boolean attached(OrderRulesType hint) {
		return hint == ATTACH_PROFIT_TAKER ||
				hint == ATTACH_STOP_LOSS;
	}

	public static boolean initial(OrderRulesType hint) {
		return hint == INITIAL ||
				hint == INITIAL_LIMIT;
	}

	public static boolean priceCapChange(OrderRulesType hint) {
		return hint == PRICE_CAP_CHANGE ||
				hint == PRICE_CAP_CHANGE_AND_SAVE;
	}

	/**
	 * Anything other than INITIAL, INITIAL_LIMIT or SIDE_CHANGE counts here, null included.
	 */
	public static boolean secondary(OrderRulesType hint) {
		return hint != OrderRulesType.INITIAL &&
				hint != OrderRulesType.INITIAL_LIMIT &&
				hint != OrderRulesType.SIDE_CHANGE;
	}
}
