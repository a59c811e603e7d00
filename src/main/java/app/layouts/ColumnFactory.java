/*
 * Maps string column ids to table column objects for the trade, order, portfolio, option-exercise,
 * related-position, quote Greek and option-chain tables, and picks where a quote page's column
 * layout comes from. install puts a new ColumnFactory in as the BaseLayoutManager singleton, so
 * lookups through that manager reach getColumnById here, and ids it does not recognise go on to
 * the base manager. findSharedLayout reads the sync-columns setting on each call and chooses
 * between a layout held by that manager and the page's own layout.
 */
package app.layouts;

import app.activity.trades.ActionColumn;
import app.activity.trades.CommissionColumn2;
import app.activity.trades.ExchangeColumn;
import app.activity.trades.QuantityColumn;
import app.activity.trades.SymbolColumn;
import app.activity.trades.TimeColumn;
import app.activity.contractdetails2.RelatedPositionsSymbolColumn;
import app.activity.exercise.OptionExerciseSymbolColumn;
import app.activity.portfolio.LastPriceColumn;
import app.activity.portfolio.LastSizeColumn;
import app.activity.portfolio.PortfolioSymbolColumn;
import app.activity.portfolio.UnrealizedPnlColumn;
import app.jaltavio.LastColumn;
import app.jaltavio.OrderTypeColumn;
import app.optionchain.GreekColumnBase;
import app.optionchain.TimeValueColumn;
import app.portfolio.columns.AskColumn;
import app.portfolio.columns.AskNbboColumn;
import app.portfolio.columns.AskSizeColumn;
import app.portfolio.columns.AvgVolumeColumn;
import app.portfolio.columns.BidColumn;
import app.portfolio.columns.BidNbboColumn;
import app.portfolio.columns.BidSizeColumn;
import app.portfolio.columns.CalendarDaysColumn;
import app.portfolio.columns.ChangePercentColumn;
import app.portfolio.columns.ChangePriceColumn;
import app.portfolio.columns.CloseColumn;
import app.portfolio.columns.CostBasisColumn;
import app.portfolio.columns.DailyPnlColumn;
import app.portfolio.columns.DividendAmountColumn;
import app.portfolio.columns.DividendDateColumn;
import app.portfolio.columns.DividendYieldColumn;
import app.portfolio.columns.GreekValueColumn;
import app.portfolio.columns.HighColumn;
import app.portfolio.columns.InTheMoneyColumn;
import app.portfolio.columns.LastNbboColumn;
import app.portfolio.columns.LowColumn;
import app.portfolio.columns.MarketValueColumn;
import app.portfolio.columns.OpenColumn;
import app.portfolio.columns.OptimalActionColumn;
import app.portfolio.columns.PositionColumn;
import app.portfolio.columns.RealizedPnlColumn;
import app.portfolio.columns.TimeValuePctColumn;
import app.portfolio.columns.TotalBenefitsColumn;
import app.portfolio.columns.UnrealizedPnlPercColumn;
import app.portfolio.columns.VolumeColumn;
import app.portfolio.columns.AvgPriceColumn;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.GreekColumn;
import app.shared.ui.table.GreekColumn.GreekColumnType;
import sab.gt.shared.activity.jaltavio.OrdersFillQtyColumn;

import app.quotes.QuotePage;

/**
 * Overrides only getColumnById, so getOrCreateLayout and every other behaviour come from
 * BaseLayoutManager.
 */
public class ColumnFactory extends BaseLayoutManager {
    /**
     * With column syncing on, every caller passing the same id asks the installed manager's
     * getOrCreateLayout with "SharedLayout" as the second argument. With it off, the activity's
     * own getLayout() result is returned and the manager is not consulted. The setting is read per
     * call, so toggling it changes the answer on the next call, and activity is only dereferenced
     * on the unsynced path.
     */
    public static ColumnLayout findSharedLayout(QuotePage activity, String id) {
        return AppConfig.instance.getSyncColumnsLayout() ? BaseLayoutManager.getInstance().getOrCreateLayout(id, "SharedLayout") : activity.getLayout();
    }

    /**
     * Lookups through BaseLayoutManager.getInstance() reach the ids below only once this has run.
     * Calling it again replaces the singleton with a fresh ColumnFactory.
     */
    public static void install() {
        BaseLayoutManager.setInstance(new ColumnFactory());

        // Created after setInstance, so the new factory is already the installed manager while the
        // LayoutRegistry constructor runs; the object itself is not stored here.
        new LayoutRegistry();
    }

    /**
     * Tests id against each known string in turn with exact, case-sensitive equals and returns at
     * the first match, so "p.lst" never matches "p.lst.sz". Branches using new give a fresh column
     * per call; the rest go through the column classes' static factories. A null id throws
     * NullPointerException at the first equals. Example: "pp.pos" fails every earlier test and
     * returns PositionColumn.previousPeriodColumn(), while "zz" matches nothing and is handed to
     * the base manager.
     */
    @Override
    public Column getColumnById(String id) {
        // Ids starting with "t." build the columns from app.activity.trades.
        if (id.equals("t.tm")) return new TimeColumn();
        if (id.equals("t.sy")) return new SymbolColumn();
        if (id.equals("t.ac")) return new ActionColumn();
        if (id.equals("t.qt")) return new QuantityColumn();
        // Fully qualified because the simple name AvgPriceColumn is imported from
        // app.portfolio.columns for the "p.avg.price" and "pp.avg.price" branches.
        if (id.equals("t.ap")) return new app.activity.trades.AvgPriceColumn();
        if (id.equals("t.ex")) return new ExchangeColumn();
        if (id.equals("t.co")) return new CommissionColumn2();
        // live orders
        if (id.equals("o.sy")) return new app.jaltavio.ContractDetailColumn();
        // The app.jaltavio prefix is spelled out because ActionColumn is imported from the trades
        // package for "t.ac".
        if (id.equals("o.ac")) return new app.jaltavio.ActionColumn();
        if (id.equals("o.ty")) return new OrderTypeColumn();
        if (id.equals("o.qt")) return new OrdersFillQtyColumn();
        if (id.equals("o.fp")) return new app.jaltavio.FillPriceColumn();
        if (id.equals("o.lst")) return new LastColumn();
        // portfolio
        if (id.equals("p.sy")) return new PortfolioSymbolColumn();
        // Apart from "p.sy", these ids go through a static factory on each column class, and the
        // matching "pp." id below calls a second factory on the same class, e.g. "p.ch" uses
        // ChangePriceColumn.createColumn() and "pp.ch" uses
        // ChangePriceColumn.createSummaryColumn().
        if (id.equals("p.lst")) return LastPriceColumn.createColumn();
        if (id.equals("p.lst.sz")) return LastSizeColumn.createColumn();
        if (id.equals("p.ch")) return ChangePriceColumn.createColumn();
        if (id.equals("p.ch.pct")) return ChangePercentColumn.createColumn();
        if (id.equals("p.time.val.pct")) return TimeValuePctColumn.primaryColumn();

        if (id.equals("p.pos")) return PositionColumn.primaryColumn();
        // UnrealizedPnlColumn, like PortfolioSymbolColumn, LastPriceColumn and LastSizeColumn,
        // comes from app.activity.portfolio, while the other portfolio columns here come from
        // app.portfolio.columns.
        if (id.equals("p.unr.pnl")) return UnrealizedPnlColumn.createPnlColumn();
        if (id.equals("p.mkt.val")) return MarketValueColumn.primaryColumn();
        if (id.equals("p.volume")) return VolumeColumn.primaryColumn();
        if (id.equals("p.avg.price")) return AvgPriceColumn.primaryColumn();
        if (id.equals("p.bid")) return BidColumn.primaryColumn();
        if (id.equals("p.ask")) return AskColumn.primaryColumn();
        if (id.equals("p.open")) return OpenColumn.createOpen();
        if (id.equals("p.close")) return CloseColumn.createColumn();
        if (id.equals("p.high")) return HighColumn.createColumn();
        if (id.equals("p.low")) return LowColumn.createLow();
        if (id.equals("p.bid.sz")) return BidSizeColumn.primaryColumn();
        if (id.equals("p.ask.sz")) return AskSizeColumn.primaryColumn();
        if (id.equals("p.avg.vol")) return AvgVolumeColumn.primaryColumn();
        if (id.equals("p.cost.basis")) return CostBasisColumn.createColumn();
        if (id.equals("p.daily.pnl")) return DailyPnlColumn.createColumn();
        if (id.equals("p.rlz.pnl")) return RealizedPnlColumn.primaryColumn();
        if (id.equals("p.urlzd.pnl.perc")) return UnrealizedPnlPercColumn.primaryColumn();
        if (id.equals("p.dvdnd.yld")) return DividendYieldColumn.createColumn();
        if (id.equals("p.dvdnd.date")) return DividendDateColumn.createColumn();
        if (id.equals("p.dvdnd.amt")) return DividendAmountColumn.createColumn();
        if (id.equals("p.cldr.days")) return CalendarDaysColumn.createColumn();

        // Each "pp." id in this method has a "p." id with the same suffix, so keeping the two
        // lists parallel means adding both branches; "pp.sy" is the one whose "p." counterpart is
        // built with new rather than a factory.
        if (id.equals("pp.sy")) return PortfolioSymbolColumn.createPartitionSymbolColumn();
        if (id.equals("pp.lst")) return LastPriceColumn.createPartitionColumn();
        if (id.equals("pp.lst.sz")) return LastSizeColumn.createPartitionColumn();
        if (id.equals("pp.ch")) return ChangePriceColumn.createSummaryColumn();
        if (id.equals("pp.ch.pct")) return ChangePercentColumn.createSummaryColumn();
        if (id.equals("pp.time.val.pct")) return TimeValuePctColumn.previousPeriodColumn();
        if (id.equals("pp.pos")) return PositionColumn.previousPeriodColumn();
        if (id.equals("pp.unr.pnl")) return UnrealizedPnlColumn.createPartitionPnlColumn();
        if (id.equals("pp.mkt.val")) return MarketValueColumn.previousPeriodColumn();
        if (id.equals("pp.volume")) return VolumeColumn.previousPeriodColumn();
        if (id.equals("pp.bid")) return BidColumn.previousPeriodColumn();
        if (id.equals("pp.bid.sz")) return BidSizeColumn.previousPeriodColumn();
        if (id.equals("pp.ask")) return AskColumn.previousPeriodColumn();
        if (id.equals("pp.ask.sz")) return AskSizeColumn.previousPeriodColumn();
        if (id.equals("pp.open")) return OpenColumn.createOpenPp();
        if (id.equals("pp.close")) return CloseColumn.createSummaryColumn();
        if (id.equals("pp.high")) return HighColumn.createSummaryColumn();
        if (id.equals("pp.low")) return LowColumn.createLowPp();
        if (id.equals("pp.avg.price")) return AvgPriceColumn.previousPeriodColumn();
        if (id.equals("pp.avg.vol")) return AvgVolumeColumn.previousPeriodColumn();
        if (id.equals("pp.cost.basis")) return CostBasisColumn.createSummaryColumn();
        if (id.equals("pp.daily.pnl")) return DailyPnlColumn.createSummaryColumn();
        if (id.equals("pp.rlz.pnl")) return RealizedPnlColumn.previousPeriodColumn();
        if (id.equals("pp.urlzd.pnl.perc")) return UnrealizedPnlPercColumn.previousPeriodColumn();
        if (id.equals("pp.dvdnd.yld")) return DividendYieldColumn.createSummaryColumn();
        if (id.equals("pp.dvdnd.date")) return DividendDateColumn.createSummaryColumn();
        if (id.equals("pp.dvdnd.amt")) return DividendAmountColumn.createSummaryColumn();
        if (id.equals("pp.cldr.days")) return CalendarDaysColumn.createSummaryColumn();

        // Option exercise columns

        if (id.equals("oe.sy")) return new OptionExerciseSymbolColumn();

        // Related positions columns (Contract details 2 activity)

        if (id.equals("rp.sy")) return new RelatedPositionsSymbolColumn();
        // Qualified names select the columns in app.shared.ui.table, since PositionColumn,
        // BidColumn and AskColumn are imported from app.portfolio.columns and LastColumn from
        // app.jaltavio.
        if (id.equals("rp.pos")) return app.shared.ui.table.PositionColumn.createColumn();
        if (id.equals("rp.bid")) return app.shared.ui.table.BidColumn.createRp();
        if (id.equals("rp.ask")) return app.shared.ui.table.AskColumn.createRp();
        if (id.equals("rp.last")) return app.shared.ui.table.LastColumn.createRpLast();

        // The four Greek types go to a different factory per prefix: "q." uses
        // GreekColumn.createColumn, "p." GreekValueColumn.createColumn, "pp."
        // GreekValueColumn.createSummaryColumn and "oc." GreekColumnBase.create, so "q.delta" and
        // "p.delta" pass the same GreekColumnType.DELTA to different factories.
        if (id.equals("q.delta")) return GreekColumn.createColumn(GreekColumnType.DELTA);
        if (id.equals("q.theta")) return GreekColumn.createColumn(GreekColumnType.THETA);
        if (id.equals("q.gamma")) return GreekColumn.createColumn(GreekColumnType.GAMMA);
        if (id.equals("q.vega")) return GreekColumn.createColumn(GreekColumnType.VEGA);

        if (id.equals("p.delta")) return GreekValueColumn.createColumn(GreekColumnType.DELTA);
        if (id.equals("p.theta")) return GreekValueColumn.createColumn(GreekColumnType.THETA);
        if (id.equals("p.gamma")) return GreekValueColumn.createColumn(GreekColumnType.GAMMA);
        if (id.equals("p.vega")) return GreekValueColumn.createColumn(GreekColumnType.VEGA);

        // Each id here has a "pp." twin further down that calls the second factory of the same
        // class, e.g. "p.opt.act" uses createOptAct() and "pp.opt.act" uses createOptActPp().
        if (id.equals("p.bid.nbbo.ec")) return BidNbboColumn.primaryColumn();
        if (id.equals("p.ask.nbbo.ec")) return AskNbboColumn.primaryColumn();
        if (id.equals("p.lst.nbbo.ec")) return LastNbboColumn.createColumn();
        if (id.equals("p.in.the.money")) return InTheMoneyColumn.createColumn();
        if (id.equals("p.total.bfts")) return TotalBenefitsColumn.primaryColumn();
        if (id.equals("p.opt.act")) return OptimalActionColumn.createOptAct();

        if (id.equals("pp.delta")) return GreekValueColumn.createSummaryColumn(GreekColumnType.DELTA);
        if (id.equals("pp.theta")) return GreekValueColumn.createSummaryColumn(GreekColumnType.THETA);
        if (id.equals("pp.gamma")) return GreekValueColumn.createSummaryColumn(GreekColumnType.GAMMA);
        if (id.equals("pp.vega")) return GreekValueColumn.createSummaryColumn(GreekColumnType.VEGA);

        if (id.equals("pp.bid.nbbo.ec")) return BidNbboColumn.previousPeriodColumn();
        if (id.equals("pp.ask.nbbo.ec")) return AskNbboColumn.previousPeriodColumn();
        if (id.equals("pp.lst.nbbo.ec")) return LastNbboColumn.createSummaryColumn();
        if (id.equals("pp.in.the.money")) return InTheMoneyColumn.createSummaryColumn();
        if (id.equals("pp.total.bfts")) return TotalBenefitsColumn.previousPeriodColumn();
        if (id.equals("pp.opt.act")) return OptimalActionColumn.createOptActPp();

        // Written with the app.optionchain package because the simple names BidColumn and
        // AskColumn refer to app.portfolio.columns and LastColumn to app.jaltavio in this file.
        if (id.equals("oc.b")) return app.optionchain.BidColumn.create();
        if (id.equals("oc.a")) return app.optionchain.AskColumn.create();
        if (id.equals("oc.l")) return app.optionchain.LastColumn.create();

        if (id.equals("oc.delta")) return GreekColumnBase.create(GreekColumnType.DELTA);
        if (id.equals("oc.theta")) return GreekColumnBase.create(GreekColumnType.THETA);
        if (id.equals("oc.gamma")) return GreekColumnBase.create(GreekColumnType.GAMMA);
        if (id.equals("oc.vega")) return GreekColumnBase.create(GreekColumnType.VEGA);


        if (id.equals("oc.time.val")) return TimeValueColumn.create();
        if (id.equals("oc.call")) return optionchain.OptionChainCallColumn.createColumn();
        if (id.equals("oc.put")) return optionchain.OptionChainPutColumn.createColumn();

        // Reached only when no id above matched, so any base-manager id repeated in this method is
        // answered here instead.
        return super.getColumnById(id);
    }


}
