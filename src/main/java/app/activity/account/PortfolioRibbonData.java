package app.activity.account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.compat.AndroidResources;
import portfolio.PartitionAllocationDataAdapter;
import portfolio.PortfolioPosition;
import sab.gt.app.R;

/**
 * The values the portfolio ribbon can show, each read from the portfolio totals (a Partition's settings) by its
 * adapter. Static entries are the fixed summary (net liquidation, P&L, funds on hold); the others are the metrics the
 * user orders and shows (ids saved in the ribbon's manageable item config). The id is the value's totals key where
 * one is known, else the entry name.
 */
public enum PortfolioRibbonData {
    FUNDS_ON_HOLD(true, false, R.string.FUNDS_ON_HOLD_FAQ_TITLE, R.string.FUNDS_ON_HOLD_FAQ_TITLE,
            new FieldAdapter("foh") {
                @Override public String data(PortfolioPosition totals) { return totals.fundsOnHand; }
            }),
    NET_LIQUIDATION(true, true, R.string.NET_LIQUIDITY_FAQ_TITLE, R.string.NET_LIQUIDITY_FAQ_TITLE,
            PartitionAllocationDataAdapter.NET_LIQUIDATION),
    UNFORMATTED_NET_LIQUIDATION(true, true, R.string.NET_LIQUIDITY_FAQ_TITLE, R.string.NET_LIQUIDITY_FAQ_TITLE,
            new FieldAdapter("unl") {
                @Override public String data(PortfolioPosition totals) { return totals.unrealizedNetLiquidation; }
            }),
    DAILY_PNL(true, true, R.string.daily_pnl, R.string.daily_pnl_full, PartitionAllocationDataAdapter.DAILY_PNL),
    DAILY_PNL_PCT(true, true, R.string.daily_pnl, R.string.daily_pnl_full, PartitionAllocationDataAdapter.DAILY_PNL_PCT),
    UNREALIZED_PNL(true, true, R.string.UNRL_PNL_LABEL_LONG, R.string.UNRL_PNL_LABEL_LONG,
            PartitionAllocationDataAdapter.UNREALIZED_PNL),
    REALIZED_PNL(true, true, R.string.REALIZED_PNL_LABEL, R.string.RL_PNL_LABEL_LONG,
            new FieldAdapter(null) {
                @Override public String data(PortfolioPosition totals) { return totals.realizedPl; }
            }),
    MARKET_VALUE(false, false, R.string.MARKET_VALUE, R.string.MARKET_VALUE_TITLE,
            new FieldAdapter(null) {
                @Override public String data(PortfolioPosition totals) { return totals.marketValue; }
            }),
    EXCESS_LIQUIDITY(false, false, R.string.EXCESS_LIQUIDITY_FAQ_TITLE, R.string.EXCESS_LIQUIDITY_FAQ_TITLE,
            new FieldAdapter("el") {
                @Override public String data(PortfolioPosition totals) { return totals.excessLiquidity; }
            }),
    BUYING_POWER(false, false, R.string.BUYING_POWER, R.string.BUYING_POWER,
            new FieldAdapter(null) {
                @Override public String data(PortfolioPosition totals) { return totals.fullBuyingPower; }
            }),
    MAINTENANCE_MARGIN(false, false, R.string.MAINTENANCE_MARGIN, R.string.MAINTENANCE_MARGIN,
            new FieldAdapter("mm") {
                @Override public String data(PortfolioPosition totals) { return totals.getMargin(); }
            }),
    // Metrics of the ribbon's default order (layoutconfig EventBus) that the portfolio totals don't carry:
    // no adapter, so not offered (allowed() is false) until the totals send them.
    SMA(false, false, R.string.SMA, R.string.SMA, null),
    DELTA(false, false, R.string.DELTA, R.string.DELTA, null),
    THETA(false, false, R.string.THETA, R.string.THETA, null),
    VEGA(false, false, R.string.VEGA, R.string.VEGA, null);

    /** A totals value read from a PortfolioPosition field; a null key means no flag asks for it. */
    abstract static class FieldAdapter extends PartitionAllocationDataAdapter {
        FieldAdapter(String key) {
            super(key);
        }
    }

    private final boolean isStatic;
    private final boolean visibleWhenEmpty;
    private final int labelRes;
    private final int longLabelRes;
    private final PartitionAllocationDataAdapter partitionAllocationDataAdapter;

    PortfolioRibbonData(boolean isStatic, boolean visibleWhenEmpty, int labelRes, int longLabelRes,
                        PartitionAllocationDataAdapter adapter) {
        this.isStatic = isStatic;
        this.visibleWhenEmpty = visibleWhenEmpty;
        this.labelRes = labelRes;
        this.longLabelRes = longLabelRes;
        this.partitionAllocationDataAdapter = adapter;
    }

    public String getId() {
        String flag = partitionAllocationDataAdapter != null ? partitionAllocationDataAdapter.flag() : null;
        return flag != null ? flag : name();
    }

    public boolean isStatic() {
        return isStatic;
    }

    /** Shown with an empty value (the summary values) rather than left out. */
    public boolean visibleWhenValueIsEmpty() {
        return visibleWhenEmpty;
    }

    /** Offered in the ribbon's manage list: a value the totals carry. */
    public boolean allowed() {
        return partitionAllocationDataAdapter != null;
    }

    public String getLabel() {
        return AndroidResources.getString(labelRes);
    }

    public String getLongLabel() {
        return AndroidResources.getString(longLabelRes);
    }

    public PartitionAllocationDataAdapter getPartitionAllocationDataAdapter() {
        return partitionAllocationDataAdapter;
    }

    /** The entries the ribbon shows. */
    public static List<PortfolioRibbonData> all() {
        List<PortfolioRibbonData> list = new ArrayList<>();
        for (PortfolioRibbonData data : values()) {
            if (data.allowed()) {
                list.add(data);
            }
        }
        return list;
    }

    /** Every entry, allowed or not (labels of the manage list). */
    public static List<PortfolioRibbonData> allValues() {
        return Arrays.asList(values());
    }
}
