package portfolio;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One value of the portfolio totals (a Partition's settings): its key in the totals message, which
 * is also the flag that asks the server for it, and the value read from the parsed totals. Keys
 * with the "u" prefix are the unformatted numbers.
 */
public abstract class PartitionAllocationDataAdapter {

	public static final PartitionAllocationDataAdapter NET_LIQUIDATION = new PartitionAllocationDataAdapter("nl") {
		@Override
		public String data(PortfolioPosition totals) {
			return totals.netLiquidation;
		}
	};

	public static final PartitionAllocationDataAdapter DAILY_PNL = new PartitionAllocationDataAdapter("dpl") {
		@Override
		public String data(PortfolioPosition totals) {
			return totals.dailyPl;
		}
	};

	public static final PartitionAllocationDataAdapter DAILY_PNL_PCT = new PartitionAllocationDataAdapter("pdpl") {
		@Override
		public String data(PortfolioPosition totals) {
			return totals.dailyPlPercent;
		}
	};

	public static final PartitionAllocationDataAdapter UNFORMATTED_DAILY_PNL = new PartitionAllocationDataAdapter("udpl") {
		@Override
		public String data(PortfolioPosition totals) {
			return totals.unrealizedDailyPl;
		}
	};

	public static final PartitionAllocationDataAdapter UNREALIZED_PNL = new PartitionAllocationDataAdapter("fupl") {
		@Override
		public String data(PortfolioPosition totals) {
			return totals.fullUnrealizedPl;
		}
	};

	public static final PartitionAllocationDataAdapter UNREALIZED_PNL_PCT = new PartitionAllocationDataAdapter("uplp") {
		@Override
		public String data(PortfolioPosition totals) {
			return totals.unrealizedPlPercent;
		}
	};

	/** The totals the navigation menu shows: net liquidation and the daily P&L. */
	public static final List<String> ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS = flags(NET_LIQUIDATION, DAILY_PNL, DAILY_PNL_PCT);

	/** The totals the trade launchpad shows: net liquidation, daily and unrealized P&L. */
	public static final List<String> ATWS_PORTFOLIO_TOTALS_TRADE_FLAGS = flags(NET_LIQUIDATION, DAILY_PNL, DAILY_PNL_PCT, UNREALIZED_PNL, UNREALIZED_PNL_PCT);

	/** The totals a daily-P&L order condition cell uses. */
	public static final List<String> ORDER_CONDITIONS_DAILY_PNL_CELL_FLAGS = flags(UNFORMATTED_DAILY_PNL, DAILY_PNL_PCT);

	public static List<String> flags(PartitionAllocationDataAdapter... adapters) {
		String[] keys = new String[adapters.length];
		for (int i = 0; i < adapters.length; i++)
			keys[i] = adapters[i].flag();
		return Collections.unmodifiableList(Arrays.asList(keys));
	}

	public final String key;

	protected PartitionAllocationDataAdapter(String key) {
		this.key = key;
	}

	/** The key of the value in the totals, and the flag that asks for it. */
	public String flag() {
		return key;
	}

	/** The value in the parsed totals, or null. */
	public abstract String data(PortfolioPosition totals);

	/** The value in a partition's totals, or null. */
	public String data(Partition partition) {
		return partition != null && partition.settings != null ? data(partition.settings) : null;
	}
}
