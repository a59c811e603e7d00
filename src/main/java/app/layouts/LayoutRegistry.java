/*
 * Defines a catalogue of table layouts as static LayoutType fields, each an anonymous subclass
 * whose createLayout(String secType) builds a new ColumnLayout from column objects, cell lists and
 * row factories. A caller picks a field and calls createLayout; each call creates new column
 * instances and returns a new layout rather than a cached one. The layout id is either the secType
 * argument as given or a value from BaseLayoutManager.uniqueLayoutId, and some layouts pass that
 * manager a fixed string instead of secType. Several builders read global state while they run
 * (Client session flags, AllowedFeatures.isImpactOnly), so the columns a layout gets depend on
 * that state at the moment createLayout is called. Column widths come from integer resources read
 * through AndroidResources or from literal numbers.
 */
package app.layouts;

import app.client.Client;
import app.portfolio.columns.ChangePriceColumn;
import app.portfolio.columns.GreekValueColumn;
import app.compat.AndroidResources;
import app.contract4.ContractHeaderTable;
import app.contract4.EffectColumn;
import app.contract4.PriceChangeColumn;
import app.contract4.QuoteTextColumn;
import app.contract4.RecentSymbolColumn;
import app.contract4.WatchlistColumn;
import control.AllowedFeatures;
import app.dividend.DeclarationDateColumn;
import app.dividend.DividendAmountColumn;
import app.dividend.DividendDateColumn;
import app.impact3.ImpactLegsTable;
import app.impact3.MarketDataIconsColumn;
import app.orders.row.OrderRowViewHolderFactory;
import app.impact.table.OptionIvPercentileColumn;
import impacttrades.ImpactTradeRow;
import app.investment.OrderRowViewFactory;
import app.investment.RecurringInvestmentRow;
import app.jaltavio.ContractDetailColumn;
import app.jaltavio.LiveOrderDescriptionColumn;
import app.jaltavio.LiveOrderRowFactory;
import app.jaltavio.OrderTypeColumn;
import app.model2.TransactionHistoryViewHolderFactory;
import optionchain.OptionChainCallColumn;
import optionchain.OptionChainPutColumn;
import app.optionchain.StrikeColumn;
import app.orders.ui.StatusRowType;
import app.partition.ui.CurrencyLogoColumn;
import app.partition.ui.ImpactPortfolioMktDataIconsColumn;
import app.partition.ui.MarketValueColumn;
import app.partition.ui.PartitionedRowFactory;
import app.partition.ui.ValueQuantityColumn;
import app.partition.ui.WatchColumn;
import app.partitioned.CymeRexRow;
import app.partition.ui.SymbolHeaderCell;
import app.activity.contractdetails2.RelatedPositionsSymbolColumn;
import app.activity.exercise.OptionExerciseDescriptionColumn;
import app.activity.exercise.OptionExerciseSymbolColumn;
import app.activity.portfolio.LastPriceColumn;
import app.activity.portfolio.OrderListColumn;
import app.activity.portfolio.PortfolioCashTable;
import app.activity.portfolio.PortfolioSymbolColumn;
import app.activity.portfolio.UnrealizedPnlColumn;
import app.activity.quotes.ContractColumn;
import app.activity.quotes.QuotesTextRenderer;
import app.trade.activity.selectcontract.RecentContractSymbolColumn;
import app.trade.activity.selectcontract.TableSectionColumn;
import app.activity.trades.ActionColumn;
import app.activity.trades.AvgPriceColumn;
import app.activity.trades.CommissionColumn;
import app.activity.trades.CommissionColumn2;
import app.activity.trades.DescriptionColumn;
import app.activity.trades.ExchangeColumn;
import app.activity.trades.QuantityColumn;
import app.activity.trades.SymbolColumn;
import app.activity.trades.TimeColumn;
import app.activity.trades.TradeAmountPnlColumn;
import app.activity.trades.TradeDetailsColumn;
import activity.trades.unlimited.restore.AccountColumn;
import activity.trades.unlimited.restore.DateColumn;
import activity.trades.unlimited.restore.FillPriceColumn;
import activity.trades.unlimited.restore.FillPriceSplitColumn;
import activity.trades.unlimited.restore.MessageColumn;
import activity.trades.unlimited.restore.ProfitLossColumn;
import activity.trades.unlimited.restore.ProfitLossSplitColumn;
import activity.trades.unlimited.restore.ProfitLossTotalColumn;
import activity.trades.unlimited.restore.TradeColumn;
import activity.trades.unlimited.restore.TradeSplitColumn;
import sab.gt.app.R;
import app.impact.options.AskBidPriceColumn;
import app.impact.options.AskSizeColumn;
import app.impact.options.BidSizeColumn;
import app.impact.options.BreakEvenColumn;
import app.impact.options.ExpirationColumn;
import app.impact.options.IvChangeColumn;
import app.impact.options.StrikePriceColumn;
import app.impact.options.VolumeOpenInterestColumn;
import sab.gt.impact.portfolio.ImpactPortfolioTripleColumn;
import sab.gt.shared.activity.jaltavio.OrdersFillQtyColumn;
import app.shared.ui.table.AskColumn;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.BidColumn;
import app.shared.ui.table.ChangeColumn;
import app.shared.ui.table.ChangePercentColumn;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.DailyPnlColumn;
import app.shared.ui.table.FullWidthColumn;
import app.shared.ui.table.GreekColumn;
import app.shared.ui.table.LastColumn;
import app.shared.ui.table.LayoutType;
import app.shared.ui.table.PositionColumn;
import app.shared.ui.table.RecordColumn2;
import app.shared.ui.table.VolumeColumn;
import scanner.MarketCapColumn;
import scanner.ScannerChangeColumn;
import scanner.ScannerSymbolColumn;
import scanner.SelectionColumn;
import text.CoreUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds no instance state: every member is a static LayoutType field, so the class is used only
 * through those fields and their createLayout overrides.
 */
public class LayoutRegistry {
    /**
     * Quote list layout whose id is requested from BaseLayoutManager with this type and the given
     * secType, so each security type goes through the manager rather than being used as the id
     * directly.
     */
    public static LayoutType WATCHLIST_LAYOUT = new LayoutType("WATCHLIST") {

        @Override
        public ColumnLayout createLayout(String secType) {
            // The symbol column goes in its own constructor slot, apart from the scrolling cells
            // list built below.
            ContractColumn symbolColumn = new ContractColumn();
            // The four add calls fix the list order as last, change, change percent and volume;
            // reordering them reorders the list handed to ColumnLayout.
            List cells = new ArrayList<>();
            cells.add(LastColumn.create());
            cells.add(ChangeColumn.createColumn());
            cells.add(ChangePercentColumn.createColumn());
            cells.add(VolumeColumn.createColumn());
            List extraCells = new ArrayList<>();
            // QuotesTextRenderer is added first, so it stays at the head of the extra list
            // whatever the session state is.
            extraCells.add(new QuotesTextRenderer());

            // Position, unrealized P&L and daily P&L columns are added only when the client is not
            // in a live session. The check runs on every createLayout call, so a layout built
            // before the session state changes keeps the column set chosen at build time.
            if (!Client.getInstance().isLiveSession()) {
                extraCells.add(new PositionColumn());
                extraCells.add(new app.shared.ui.table.UnrealizedPnlColumn());
                extraCells.add(new DailyPnlColumn());
            }
            // Appended after the conditional block, so FullWidthColumn is always last: the extra
            // list has 2 entries in a live session and 5 otherwise.
            extraCells.add(new FullWidthColumn());
            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, secType);
            return new ColumnLayout(unique, this, symbolColumn, cells, extraCells);
        }
    };

    /**
     * Builds an empty layout: all three column lists are new empty ArrayLists, and the id is
     * secType itself with no call to BaseLayoutManager.
     */
    public static LayoutType MARKET_DATA_PANEL_LAYOUT = new LayoutType("MARKET_DATA_PANEL") {

        @Override
        public ColumnLayout createLayout(String secType) {
            return new ColumnLayout(secType, this, new ArrayList(), new ArrayList(), new ArrayList());
        }
    };

    /**
     * Uses the two-argument LayoutType constructor with true, as most impact layouts here do, and
     * uses secType directly as the layout id.
     */
    public static LayoutType IMPACT_WATCHLIST_LAYOUT = new LayoutType("IMPACT_WATCHLIST", true) {

        @Override
        public ColumnLayout createLayout(String secType) {

            List cells = new ArrayList<>();

            // Each width is read from an integer resource on every call, so the resource values,
            // not literals, decide how the symbol, last price and change percent columns share the
            // row.
            cells.add(new app.impact3.LastPriceColumn("iq.l", AndroidResources.getInteger(R.integer.impact_last_column_width_perc)));
            cells.add(new app.impact3.ChangePercentColumn("iq.c", AndroidResources.getInteger(R.integer.impact_change_column_width_perc)));

            List extraCells = new ArrayList<>();
            // Extra list order is legs table, market data icons, then full-width column; the
            // symbol column is built inline in the return statement.
            extraCells.add(new ImpactLegsTable());
            extraCells.add(new MarketDataIconsColumn());
            extraCells.add(new FullWidthColumn());
            return new ColumnLayout(secType, this, new app.impact3.SymbolColumn("q.sy", AndroidResources.getInteger(R.integer.impact_symbol_column_width_perc)), cells, extraCells);
        }
    };

    /**
     * Recent-contracts search layout: effect and add-to-watchlist cells, ImpactLegsTable as the
     * only extra, and RecentSymbolColumn for the symbol slot with its width taken from the search
     * contract resource.
     */
    public static LayoutType IMPACT_SEARCH_RECENT_LAYOUT = new LayoutType("IMPACT_SEARCH_CONTRACTS_RECENT", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            cells.add(new EffectColumn("is.e", AndroidResources.getInteger(R.integer.impact_search_effect_column_width_perc)));
            cells.add(new WatchlistColumn("is.a", AndroidResources.getInteger(R.integer.impact_search_add_column_width_perc)));

            List extraCells = new ArrayList<>();
            extraCells.add(new ImpactLegsTable());

            return new ColumnLayout(secType, this, new RecentSymbolColumn("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc)), cells, extraCells);
        }
    };

    // search
    public static final LayoutType IMPACT_SEARCH_RECENT_OPTIONS_LAYOUT = new LayoutType("IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            // The literal widths 25 and 25 for the two cells plus 50 for the symbol column add up
            // to 100. MOST_ACTIVE_OPTIONS_LAYOUT uses the same cells and widths but a
            // ContractHeaderTable with no header text.
            List cells = new ArrayList<>();

            cells.add(new OptionIvPercentileColumn("is.iv.p", 25));
            cells.add(new app.impact.table.VolumeColumn("is.opt.vol.avg", 25));

            List extraCells = new ArrayList<>();
            extraCells.add(new ImpactLegsTable());
            extraCells.add(new MarketDataIconsColumn());

            // Unlike the other recent layouts, this RecentSymbolColumn gets a third argument, the
            // SYMBOL string resource, along with the literal width 50.
            return new ColumnLayout(secType, this, new RecentSymbolColumn("is.s.s", 50, AndroidResources.getString(R.string.SYMBOL)), cells, extraCells);
        }
    };

    /**
     * Same cells as the recent search layout, but the symbol slot is a ContractHeaderTable and the
     * single extra is QuoteTextColumn instead of ImpactLegsTable.
     */
    public static LayoutType IMPACT_SEARCH_INDUSTRY_LAYOUT = new LayoutType("IMPACT_SEARCH_CONTRACTS_INDUSTRY", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            cells.add(new EffectColumn("is.e", AndroidResources.getInteger(R.integer.impact_search_effect_column_width_perc)));
            cells.add(new WatchlistColumn("is.a", AndroidResources.getInteger(R.integer.impact_search_add_column_width_perc)));

            List extraCells = new ArrayList<>();
            extraCells.add(new QuoteTextColumn());

            return new ColumnLayout(secType, this, new ContractHeaderTable("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc)), cells, extraCells);
        }
    };

    /**
     * Recent search variant without the add column: the cells list holds only EffectColumn, and
     * everything else matches IMPACT_SEARCH_RECENT_LAYOUT.
     */
    public static LayoutType IMPACT_SEARCH_RECENT_NO_ADD_LAYOUT = new LayoutType("IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            cells.add(new EffectColumn("is.e", AndroidResources.getInteger(R.integer.impact_search_effect_column_width_perc)));

            List extraCells = new ArrayList<>();
            extraCells.add(new ImpactLegsTable());

            return new ColumnLayout(secType, this, new RecentSymbolColumn("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc)), cells, extraCells);
        }
    };

    /**
     * Industry search variant without the add column: one EffectColumn cell, QuoteTextColumn extra
     * and a ContractHeaderTable symbol column.
     */
    public static LayoutType IMPACT_SEARCH_INDUSTRY_NO_ADD_LAYOUT = new LayoutType("IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            cells.add(new EffectColumn("is.e", AndroidResources.getInteger(R.integer.impact_search_effect_column_width_perc)));

            List extraCells = new ArrayList<>();
            extraCells.add(new QuoteTextColumn());

            return new ColumnLayout(secType, this, new ContractHeaderTable("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc)), cells, extraCells);
        }
    };

    /**
     * Swap search layout: PriceChangeColumn comes before EffectColumn, market data icons follow
     * the quote text, and the symbol width uses the _small contract resource instead of the
     * regular one.
     */
    public static LayoutType IMPACT_SEARCH_FOR_SWAP_LAYOUT = new LayoutType("IMPACT_SEARCH_CONTRACTS_FOR_SWAP", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            cells.add(new PriceChangeColumn("is.pc", AndroidResources.getInteger(R.integer.impact_search_last_column_width_perc)));
            cells.add(new EffectColumn("is.e", AndroidResources.getInteger(R.integer.impact_search_effect_column_width_perc)));

            List extraCells = new ArrayList<>();
            extraCells.add(new QuoteTextColumn());
            extraCells.add(new MarketDataIconsColumn());

            return new ColumnLayout(secType, this, new ContractHeaderTable("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc_small)), cells, extraCells);
        }
    };

    /**
     * Built the same way as IMPACT_SEARCH_FOR_SWAP_LAYOUT except that the symbol slot is
     * app.contract4.SymbolColumn instead of ContractHeaderTable.
     */
    public static LayoutType IMPACT_SWAP_HOLDINGS_CONTRACTS_LAYOUT = new LayoutType("IMPACT_SWAP_HOLDINGS_CONTRACTS", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            cells.add(new PriceChangeColumn("is.pc", AndroidResources.getInteger(R.integer.impact_search_last_column_width_perc)));
            cells.add(new EffectColumn("is.e", AndroidResources.getInteger(R.integer.impact_search_effect_column_width_perc)));

            List extraCells = new ArrayList<>();
            extraCells.add(new QuoteTextColumn());
            extraCells.add(new MarketDataIconsColumn());

            return new ColumnLayout(secType, this, new app.contract4.SymbolColumn("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc_small)), cells, extraCells);
        }
    };

    /**
     * Global search counterpart of the impact recent layout: only the add column is kept, and its
     * width comes from an impact resource while the symbol width comes from a global_search
     * resource.
     */
    public static LayoutType GLOBAL_SEARCH_RECENT_LAYOUT = new LayoutType("GLOBAL_SEARCH_CONTRACTS_RECENT", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            cells.add(new WatchlistColumn("is.a", AndroidResources.getInteger(R.integer.impact_search_add_column_width_perc)));

            List extraCells = new ArrayList<>();
            extraCells.add(new ImpactLegsTable());

            return new ColumnLayout(secType, this, new RecentSymbolColumn("q.sy", AndroidResources.getInteger(R.integer.global_search_contract_column_width_perc)), cells, extraCells);
        }
    };

    /**
     * Global industry search: one WatchlistColumn cell, QuoteTextColumn extra and a
     * ContractHeaderTable sized by the global_search contract width resource.
     */
    public static LayoutType GLOBAL_SEARCH_INDUSTRY_LAYOUT = new LayoutType("GLOBAL_SEARCH_CONTRACTS_INDUSTRY", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            cells.add(new WatchlistColumn("is.a", AndroidResources.getInteger(R.integer.impact_search_add_column_width_perc)));

            List extraCells = new ArrayList<>();
            extraCells.add(new QuoteTextColumn());

            return new ColumnLayout(secType, this, new ContractHeaderTable("q.sy", AndroidResources.getInteger(R.integer.global_search_contract_column_width_perc)), cells, extraCells);
        }
    };

    /**
     * Passes an empty cells list, so the layout has only the RecentSymbolColumn and the
     * ImpactLegsTable extra.
     */
    public static LayoutType GLOBAL_SEARCH_RECENT_NO_ADD_LAYOUT = new LayoutType("GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            ArrayList cells = new ArrayList<>();

            List extraCells = new ArrayList<>();
            extraCells.add(new ImpactLegsTable());

            return new ColumnLayout(secType, this, new RecentSymbolColumn("q.sy", AndroidResources.getInteger(R.integer.global_search_contract_column_width_perc)), cells, extraCells);
        }
    };

    /**
     * Passes an empty cells list; the layout has only the ContractHeaderTable symbol column and
     * the QuoteTextColumn extra.
     */
    public static LayoutType GLOBAL_SEARCH_INDUSTRY_NO_ADD_LAYOUT = new LayoutType("GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            ArrayList cells = new ArrayList<>();

            List extraCells = new ArrayList<>();
            extraCells.add(new QuoteTextColumn());

            return new ColumnLayout(secType, this, new ContractHeaderTable("q.sy", AndroidResources.getInteger(R.integer.global_search_contract_column_width_perc)), cells, extraCells);
        }
    };

    /**
     * Global swap search keeps only PriceChangeColumn in the cells, dropping the EffectColumn that
     * the impact version adds.
     */
    public static LayoutType GLOBAL_SEARCH_FOR_SWAP_LAYOUT = new LayoutType("GLOBAL_SEARCH_CONTRACTS_FOR_SWAP", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            cells.add(new PriceChangeColumn("is.pc", AndroidResources.getInteger(R.integer.impact_search_last_column_width_perc)));

            List extraCells = new ArrayList<>();
            extraCells.add(new QuoteTextColumn());
            extraCells.add(new MarketDataIconsColumn());

            return new ColumnLayout(secType, this, new ContractHeaderTable("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc_small)), cells, extraCells);
        }
    };

    /**
     * Same as GLOBAL_SEARCH_FOR_SWAP_LAYOUT except that the symbol slot is
     * app.contract4.SymbolColumn.
     */
    public static LayoutType GLOBAL_SWAP_HOLDINGS_CONTRACTS_LAYOUT = new LayoutType("GLOBAL_SWAP_HOLDINGS_CONTRACTS", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            cells.add(new PriceChangeColumn("is.pc", AndroidResources.getInteger(R.integer.impact_search_last_column_width_perc)));

            List extraCells = new ArrayList<>();
            extraCells.add(new QuoteTextColumn());
            extraCells.add(new MarketDataIconsColumn());

            return new ColumnLayout(secType, this, new app.contract4.SymbolColumn("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc_small)), cells, extraCells);
        }
    };


    /**
     * Impact portfolio row: a value and quantity column plus ImpactPortfolioTripleColumn, with
     * SymbolHeaderCell in the symbol slot and a market data icons column as the only extra.
     */
    public static LayoutType IMPACT_PORTFOLIO_LAYOUT = new LayoutType("IMPACT_PORTFOLIO", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            cells.add(new ValueQuantityColumn("ip.m", AndroidResources.getInteger(R.integer.impact_last_column_width_perc)));
            cells.add(new ImpactPortfolioTripleColumn("iq.c", AndroidResources.getInteger(R.integer.impact_change_column_width_perc)));

            List extraCells = new ArrayList<>();
            extraCells.add(new ImpactPortfolioMktDataIconsColumn());

            return new ColumnLayout(secType, this, new SymbolHeaderCell("q.sy", AndroidResources.getInteger(R.integer.impact_symbol_column_width_perc)), cells, extraCells);
        }
    };

    /**
     * Same columns as IMPACT_PORTFOLIO_LAYOUT, but all three widths come from the _for_pp
     * resources, and a PartitionedRowFactory is appended after the icons column in the extra list.
     */
    public static LayoutType IMPACT_PARTITIONED_PORTFOLIO_LAYOUT = new LayoutType("IMPACT_PARTITIONED_PORTFOLIO", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            cells.add(new ValueQuantityColumn("ip.m", AndroidResources.getInteger(R.integer.impact_last_column_width_perc_for_pp)));
            cells.add(new ImpactPortfolioTripleColumn("iq.c", AndroidResources.getInteger(R.integer.impact_change_column_width_perc_for_pp)));

            List extraCells = new ArrayList<>();
            extraCells.add(new ImpactPortfolioMktDataIconsColumn());
            extraCells.add(new PartitionedRowFactory());

            return new ColumnLayout(secType, this, new SymbolHeaderCell("q.sy", AndroidResources.getInteger(R.integer.impact_symbol_column_width_perc_for_pp)), cells, extraCells);
        }
    };


    /**
     * Passes Collections.emptyList() in the symbol slot, so this layout has no symbol column; the
     * three cells are declaration date, dividend date and dividend amount in that order.
     */
    public static final LayoutType IMPACT_DIVIDENDS_LAYOUT = new LayoutType("IMPACT_DIVIDENDS", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            cells.add(new DeclarationDateColumn());
            cells.add(new DividendDateColumn());
            cells.add(new DividendAmountColumn());

            List extraCells = new ArrayList();

            return new ColumnLayout(secType, this, Collections.emptyList(), cells, extraCells);
        }
    };

    /**
     * Uses the two-argument constructor with false and builds empty cell and extra lists, so the
     * RecentContractSymbolColumn is the layout's only column.
     */
    public static LayoutType RECENT_CONTRACTS_LAYOUT = new LayoutType("RECENT_CONTRACTS", false) {

        @Override
        public ColumnLayout createLayout(String secType) {
            ArrayList cells = new ArrayList<>();
            ArrayList extraCells = new ArrayList<>();
            return new ColumnLayout(secType, this, new RecentContractSymbolColumn("q.sy", AndroidResources.getInteger(R.integer.global_search_contract_column_width_perc)), cells, extraCells);
        }
    };


    /**
     * The id is requested with the fixed string "PORTFOLIO" instead of secType, so every call asks
     * the manager for the same pair whatever secType is; the extra slot gets null instead of a
     * list.
     */
    public static LayoutType PORTFOLIO_LAYOUT = new LayoutType("PORTFOLIO") {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();
            PortfolioSymbolColumn sym = new PortfolioSymbolColumn();
            cells.add(LastPriceColumn.createColumn());
            cells.add(ChangePriceColumn.createColumn());
            cells.add(app.portfolio.columns.PositionColumn.primaryColumn());

            // Chooses the fourth cell by login state: fully logged in gives last, change, position
            // and daily P&L; otherwise the fourth cell is unrealized P&L. The list always has four
            // entries.
            if (Client.getInstance().isFullyLoggedIn()) {
                cells.add(app.portfolio.columns.DailyPnlColumn.createColumn());
            } else {
                cells.add(UnrealizedPnlColumn.createPnlColumn());
            }

            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, "PORTFOLIO");

            return new ColumnLayout(unique, this, sym, cells, null);
        }
    };

    public static LayoutType TRADES_LAYOUT = new LayoutType("TRADES") {

        @Override
        public ColumnLayout createLayout(String secType) {
            // Here the symbol slot receives a list: time then symbol, instead of a single column
            // object.
            List symbolCells = new ArrayList<>();
            symbolCells.add(new TimeColumn());
            symbolCells.add(new SymbolColumn());

            List cells = new ArrayList<>();
            cells.add(new ActionColumn());
            cells.add(new QuantityColumn());
            cells.add(new AvgPriceColumn());
            cells.add(new ExchangeColumn());
            // CommissionColumn2 ends the cells list; TRADES_NEW_LAYOUT uses the other
            // CommissionColumn class.
            cells.add(new CommissionColumn2());

            List extraCells = new ArrayList<>();
            // DescriptionColumn is given an empty String array as its constructor argument.
            extraCells.add(new DescriptionColumn(new String[0]));

            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, secType);

            return new ColumnLayout(unique, this, symbolCells, cells, extraCells);
        }
    };

    /**
     * Puts its three columns (trade details, commission, amount and P&L) in the third constructor
     * slot and passes the shared immutable Collections.EMPTY_LIST as the fourth argument.
     */
    public static LayoutType TRADES_NEW_LAYOUT = new LayoutType("TRADES_NEW") {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            cells.add(new TradeDetailsColumn());
            cells.add(new CommissionColumn());
            cells.add(new TradeAmountPnlColumn());

            ArrayList extraCells = new ArrayList<>();

            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, secType);

            return new ColumnLayout(unique, this, cells, Collections.EMPTY_LIST, extraCells);
        }
    };

    /**
     * Impact trades: a SymbolColumn list in the third slot, no cells, and ImpactTradeRow as the
     * single extra entry.
     */
    public static LayoutType IMPACT_TRADES_LAYOUT = new LayoutType("IMPACT_TRADES") {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();
            cells.add(new SymbolColumn());

            List extraCells = new ArrayList<>();
            extraCells.add(new ImpactTradeRow());

            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, secType);

            return new ColumnLayout(unique, this, cells, Collections.EMPTY_LIST, extraCells);
        }
    };

    /**
     * Rows here come from TransactionHistoryViewHolderFactory in the extra list; both column slots
     * are empty.
     */
    public static LayoutType IMPACT_CARBON_OFFSETS_LAYOUT = new LayoutType("IMPACT_CARBON_OFFSETS") {
        @Override
        public ColumnLayout createLayout(String secType) {
            ArrayList cells = new ArrayList<>();

            List extraCells = new ArrayList<>();
            extraCells.add(new TransactionHistoryViewHolderFactory());

            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, secType);

            return new ColumnLayout(unique, this, cells, Collections.EMPTY_LIST, extraCells);
        }
    };

    /**
     * Same shape as IMPACT_CARBON_OFFSETS_LAYOUT with OrderRowViewFactory as the only extra entry.
     */
    public static LayoutType IMPACT_RECURRING_INVESTMENTS_LAYOUT = new LayoutType("IMPACT_RECURRING_INVESTMENTS") {
        @Override
        public ColumnLayout createLayout(String secType) {
            ArrayList cells = new ArrayList<>();

            List extraCells = new ArrayList<>();
            extraCells.add(new OrderRowViewFactory());

            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, secType);

            return new ColumnLayout(unique, this, cells, Collections.EMPTY_LIST, extraCells);
        }
    };


    /**
     * Same shape again, with RecurringInvestmentRow as the single extra entry.
     */
    public static LayoutType RECURRING_INVESTMENTS_LAYOUT = new LayoutType("RECURRING_INVESTMENTS") {
        @Override
        public ColumnLayout createLayout(String secType) {
            ArrayList cells = new ArrayList<>();

            List extraCells = new ArrayList<>();
            extraCells.add(new RecurringInvestmentRow());

            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, secType);

            return new ColumnLayout(unique, this, cells, Collections.EMPTY_LIST, extraCells);
        }
    };

    public static LayoutType ORDERS_LAYOUT = new LayoutType("ORDERS") {

        @Override
        public ColumnLayout createLayout(String secType) {

            // A LiveOrderRowFactory fills the third constructor slot, where most other layouts put
            // a symbol column.
            LiveOrderRowFactory factory = new LiveOrderRowFactory();

            List cells = new ArrayList<>();

            cells.add(new ContractDetailColumn());
            cells.add(new OrderTypeColumn());
            cells.add(new OrdersFillQtyColumn());
            cells.add(new LiveOrderDescriptionColumn());

            List extraCells = new ArrayList<>();
            // The status row type is built with the CONFIGURABLE_COLUMNS_STYLE layout style, and
            // it is the only extra entry.
            extraCells.add(new StatusRowType(LayoutType.LAYOUT_STYLE.CONFIGURABLE_COLUMNS_STYLE));

            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, secType);

            return new ColumnLayout(unique, this, factory, cells, extraCells);
        }
    };

    public static LayoutType IMPACT_ORDERS_LAYOUT = new LayoutType("IMPACT_ORDERS") {

        @Override
        public ColumnLayout createLayout(String secType) {

            // Same LiveOrderRowFactory slot as ORDERS_LAYOUT, but with no cells; the only extra is
            // OrderRowViewHolderFactory.
            LiveOrderRowFactory factory = new LiveOrderRowFactory();

            List extraCells = new ArrayList<>();

            OrderRowViewHolderFactory e = new OrderRowViewHolderFactory();
            extraCells.add(e);

            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, secType);

            return new ColumnLayout(unique, this, factory, Collections.EMPTY_LIST, extraCells);
        }
    };


    public static LayoutType PARTITIONED_PORTFOLIO_LAYOUT = new LayoutType("PARTITIONED_PORTFOLIO") {

        @Override
        public ColumnLayout createLayout(String secType) {
            // Mirrors PORTFOLIO_LAYOUT with the partition or summary factory methods of each
            // column class and the fixed id string "PARTITIONED_PORTFOLIO".
            List cells = new ArrayList<>();
            // The partitioned variants of each portfolio column are used here, and
            // CymeRexRow is passed as the extra row factory.
            PortfolioSymbolColumn sym = PortfolioSymbolColumn.createPartitionSymbolColumn();
            cells.add(LastPriceColumn.createPartitionColumn());
            cells.add(ChangePriceColumn.createSummaryColumn());
            cells.add(app.portfolio.columns.PositionColumn.previousPeriodColumn());

            // The same login check as PORTFOLIO_LAYOUT picks between the summary daily P&L column
            // and the partition unrealized P&L column, so there are always four cells.
            if (Client.getInstance().isFullyLoggedIn()) {
                cells.add(app.portfolio.columns.DailyPnlColumn.createSummaryColumn());
            } else {
                cells.add(UnrealizedPnlColumn.createPartitionPnlColumn());
            }
            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, "PARTITIONED_PORTFOLIO");

            List factories = new ArrayList<>();
            // The last constructor argument is a list holding one
            // cymerex.ui.PortfolioModelsRowType instance.
            factories.add(new cymerex.ui.PortfolioModelsRowType());

            return new ColumnLayout(unique, this, sym, cells, factories);
        }
    };

    public static LayoutType CASH_ROW_LAYOUT = new LayoutType("CASH_ROW") {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();
            // Only two secType values add a cell: "PARTITIONED_PORTFOLIO_CASH_ROW" gets the table
            // from createCashTable, "PORTFOLIO_CASH_ROW" gets a plainly constructed
            // PortfolioCashTable, and any other value, null included, leaves cells empty. The id
            // still uses the fixed string "CASH_ROW".
            if (CoreUtils.stringsEqual("PARTITIONED_PORTFOLIO_CASH_ROW", secType)) {
                cells.add(PortfolioCashTable.createCashTable());
            } else if (CoreUtils.stringsEqual("PORTFOLIO_CASH_ROW", secType)) {
                cells.add(new PortfolioCashTable());
            }


            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, "CASH_ROW");

            // The same immutable empty list fills both the third and fourth slots, and the cash
            // cells go in the last slot.
            List factories = Collections.EMPTY_LIST;

            return new ColumnLayout(unique, this, factories, factories, cells);
        }
    };

    public static LayoutType PORTFOLIO_ORDER_ROW_LAYOUT = new LayoutType("PORTFOLIO_ORDER_ROW") {

        @Override
        public ColumnLayout createLayout(String secType) {

            // The order factory takes the third slot, and the single OrderListColumn is passed in
            // the last slot rather than as a cell.
            LiveOrderRowFactory factory = new LiveOrderRowFactory();

            List cells = new ArrayList<>();
            cells.add(new OrderListColumn());

            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, "PORTFOLIO_ORDER_ROW");

            return new ColumnLayout(unique, this, factory, Collections.EMPTY_LIST, cells);
        }
    };

    public static LayoutType IMPACT_PARTITIONED_CASH_ROW_LAYOUT = new LayoutType("IMPACT_PARTITIONED_CASH_ROW") {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();
            // In impact-only mode there is one market value cell sized by the impact_hsbc
            // resource; otherwise a market value cell and a WatchColumn are added, sized by
            // _for_pp resources.
            if (AllowedFeatures.isImpactOnly()) {
                cells.add(new MarketValueColumn("ip.cm", AndroidResources.getInteger(R.integer.impact_hsbc_cash_column_width_perc)));
            } else {
                cells.add(new MarketValueColumn("ip.cm", AndroidResources.getInteger(R.integer.impact_cash_value_column_width_perc_for_pp)));
                // The trailing true is passed to WatchColumn here, while IMPACT_CASH_ROW_LAYOUT
                // passes false.
                cells.add(new WatchColumn("ip.e", AndroidResources.getInteger(R.integer.impact_cash_more_column_width_perc_for_pp), true));
            }

            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, secType);

            List rf = new ArrayList<>();
            rf.add(new PartitionedRowFactory());

            // CurrencyLogoColumn gets !isImpactOnly(), so its flag is true exactly in the branch
            // that also added the WatchColumn.
            return new ColumnLayout(unique, this, new CurrencyLogoColumn("ic.s", AndroidResources.getInteger(R.integer.impact_cash_symbol_column_width_perc_for_pp), !AllowedFeatures.isImpactOnly()), cells, rf);
        }
    };

    public static LayoutType IMPACT_CASH_ROW_LAYOUT = new LayoutType("IMPACT_CASH_ROW") {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();
            // Same impact-only split as the partitioned cash row, but with the non-_for_pp width
            // resources and no row factory list.
            if (AllowedFeatures.isImpactOnly()) {
                cells.add(new MarketValueColumn("ip.cm", AndroidResources.getInteger(R.integer.impact_hsbc_cash_column_width_perc)));
            } else {
                cells.add(new MarketValueColumn("ip.cm", AndroidResources.getInteger(R.integer.impact_cash_value_column_width_perc)));
                cells.add(new WatchColumn("ip.e", AndroidResources.getInteger(R.integer.impact_cash_more_column_width_perc), false));
            }

            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, secType);

            return new ColumnLayout(unique, this, new CurrencyLogoColumn("ic.s", AndroidResources.getInteger(R.integer.impact_cash_symbol_column_width_perc), !AllowedFeatures.isImpactOnly()), cells, Collections.EMPTY_LIST);
        }
    };

    public static LayoutType OPTION_CHAIN_LAYOUT = new LayoutType("OPTION_CHAIN") {

        @Override
        public ColumnLayout createLayout(String secType) {
            // The first slot is left empty; the chain columns go in the middle list in call,
            // strike, put order, so the strike column sits between the two sides.
            ArrayList cells = new ArrayList<>();

            List chainColumns = new ArrayList<>();
            chainColumns.add(OptionChainCallColumn.createColumn());
            chainColumns.add(StrikeColumn.create());
            chainColumns.add(OptionChainPutColumn.createColumn());

            ArrayList extraCells = new ArrayList<>();

            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, secType);

            return new ColumnLayout(unique, this, cells, chainColumns, extraCells);
        }
    };

    public static LayoutType OPTION_EXERCISE_LAYOUT = new LayoutType("OPTION_EXERCISE") {

        @Override
        public ColumnLayout createLayout(String secType) {
            // Two cells, primary position then the DELTA greek value column, with
            // OptionExerciseSymbolColumn as the symbol column and the fixed id "OPTION_EXERCISE".
            List cells = new ArrayList<>();

            cells.add(app.portfolio.columns.PositionColumn.primaryColumn());
            cells.add(GreekValueColumn.createColumn(GreekColumn.GreekColumnType.DELTA));

            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, "OPTION_EXERCISE");

            OptionExerciseSymbolColumn symbolColumn = new OptionExerciseSymbolColumn();

            List extraCells = new ArrayList<>();
            extraCells.add(new OptionExerciseDescriptionColumn());
            return new ColumnLayout(unique, this, symbolColumn, cells, extraCells);
        }
    };

    public static LayoutType IMPACT_OPTION_EXPIRATION_LAYOUT = new LayoutType("IMPACT_OPTION_EXPIRATION") {

        @Override
        public ColumnLayout createLayout(String secType) {
            // The value and last price cells use options-specific width resources that match the
            // options ContractColumn width in the symbol slot.
            List cells = new ArrayList<>();

            cells.add(new ValueQuantityColumn("ip.m", AndroidResources.getInteger(R.integer.impact_mkt_value_column_options_with_perc)));
            cells.add(new app.impact.options.LastPriceColumn("io.l", AndroidResources.getInteger(R.integer.impact_last_column_options_with_perc)));

            List extraCells = new ArrayList<>();
            // ExpirationColumn is the only extra entry.
            extraCells.add(new ExpirationColumn());

            return new ColumnLayout(secType, this, new app.impact.options.ContractColumn("q.sy", AndroidResources.getInteger(R.integer.impact_symbol_column_options_with_perc)), cells, extraCells);
        }
    };

    public static LayoutType RELATED_POSITIONS_LAYOUT = new LayoutType("RELATED_POSITIONS") {

        @Override
        public ColumnLayout createLayout(String secType) {
            // The cells come from createColumns, and the id uses the fixed string
            // "RELATED_POSITIONS"; the extra slot gets null.
            List cells = createColumns();
            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, "RELATED_POSITIONS");

            RelatedPositionsSymbolColumn symbolColumn = new RelatedPositionsSymbolColumn();

            return new ColumnLayout(unique, this, symbolColumn, cells, null);
        }

        // Builds a new list on each call with position, related-position last, bid and ask, in
        // that order.
        public List createColumns() {
            List cells = new ArrayList<>();

            cells.add(PositionColumn.createColumn());
            cells.add(LastColumn.createRpLast());
            cells.add(BidColumn.createRp());
            cells.add(AskColumn.createRp());

            return cells;
        }
    };

    public static LayoutType RELATED_POSITIONS_CD4_LAYOUT = new LayoutType("RELATED_POSITIONS_CD4") {

        @Override
        public ColumnLayout createLayout(String secType) {
            // Builds the layout the same way as RELATED_POSITIONS_LAYOUT, but its createColumns
            // returns an empty list, so the symbol column is the only column.
            List cells = createColumns();
            String unique = BaseLayoutManager.getInstance().uniqueLayoutId(this, "RELATED_POSITIONS_CD4");

            RelatedPositionsSymbolColumn symbolColumn = new RelatedPositionsSymbolColumn();

            return new ColumnLayout(unique, this, symbolColumn, cells, null);
        }

        public List createColumns() {
            List cells = new ArrayList<>();

            return cells;
        }
    };

    public static LayoutType IMPACT_OPTION_CHAIN_SIMPLE_LAYOUT = new LayoutType("IMPACT_OPTION_CHAIN_SIMPLE", true) {

        @Override
        public ColumnLayout createLayout(String secType) {

            // Arrays.asList gives a fixed-size list, unlike the ArrayList used elsewhere, so these
            // two cells cannot be added to or removed afterwards; the strike column fills the
            // symbol slot.
            return new ColumnLayout(secType, this,
                    new StrikePriceColumn("io.st", AndroidResources.getInteger(R.integer.impact_option_strike_width_perc2)),
                    Arrays.<RecordColumn2>asList(
                            new BreakEvenColumn("io.be", AndroidResources.getInteger(R.integer.impact_option_break_width_perc2)),
                            new AskBidPriceColumn("io.ba", AndroidResources.getInteger(R.integer.impact_option_bidask_width_perc2))),
                    new ArrayList());
        }
    };

    public static LayoutType IMPACT_OPTION_CHAIN_DETAILED_LAYOUT = new LayoutType("IMPACT_OPTION_CHAIN_DETAILED", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            // The first cell has its own width resource, and the three size and volume cells share
            // impact_option_detailed_width_perc.
            cells.add(new IvChangeColumn("io.ic", AndroidResources.getInteger(R.integer.impact_option_detailed_width_perc_first)));
            cells.add(new VolumeOpenInterestColumn("io.vo", AndroidResources.getInteger(R.integer.impact_option_detailed_width_perc)));
            cells.add(new BidSizeColumn("io.bs", AndroidResources.getInteger(R.integer.impact_option_detailed_width_perc)));
            cells.add(new AskSizeColumn("io.as", AndroidResources.getInteger(R.integer.impact_option_detailed_width_perc)));

            // The strike column uses impact_option_strike_width_perc, while the simple layout uses
            // the ...perc2 resource.
            return new ColumnLayout(secType, this, new StrikePriceColumn("io.st", AndroidResources.getInteger(R.integer.impact_option_strike_width_perc)), cells, new ArrayList());
        }
    };

    /**
     * IMPACT LIST
     */

    public static LayoutType IMPACT_LIST_QUOTES_LAYOUT = new LayoutType("IMPACT_LIST_QUOTES", true) {

        @Override
        public ColumnLayout createLayout(String secType) {

            List cells = new ArrayList<>();

            // PriceChangeColumn gets a third argument here, the IMPACT_LAST_CHANGE_PERC string,
            // along with list-specific width resources.
            cells.add(new PriceChangeColumn("is.pc", AndroidResources.getInteger(R.integer.impact_change_column_list_width_perc), AndroidResources.getString(R.string.IMPACT_LAST_CHANGE_PERC)));
            cells.add(new WatchlistColumn("is.a", AndroidResources.getInteger(R.integer.impact_add_column_list_width_perc)));

            List extraCells = new ArrayList<>();
            extraCells.add(new QuoteTextColumn());

            return new ColumnLayout(secType, this, new ContractHeaderTable("q.sy", AndroidResources.getInteger(R.integer.impact_symbol_column_list_width_perc)), cells, extraCells);
        }
    };

    public static LayoutType IMPACT_SCANNER_INSTRUMENTS_NO_ADD_LAYOUT = new LayoutType("IMPACT_SCANNER_INSTRUMENTS_NO_ADD", true) {

        @Override
        public ColumnLayout createLayout(String secType) {

            List cells = new ArrayList<>();

            // Same as IMPACT_LIST_QUOTES_LAYOUT without the WatchlistColumn.
            cells.add(new PriceChangeColumn("is.pc", AndroidResources.getInteger(R.integer.impact_change_column_list_width_perc), AndroidResources.getString(R.string.IMPACT_LAST_CHANGE_PERC)));

            List extraCells = new ArrayList<>();
            extraCells.add(new QuoteTextColumn());

            return new ColumnLayout(secType, this, new ContractHeaderTable("q.sy", AndroidResources.getInteger(R.integer.impact_symbol_column_list_width_perc)), cells, extraCells);
        }
    };


    /**
     * SCANNER LIST
     */
    public static LayoutType SCANNER_INSTRUMENTS_LAYOUT = new LayoutType("SCANNER_INSTRUMENTS", false) {

        @Override
        public ColumnLayout createLayout(String secType) {

            List cells = new ArrayList<>();

            // Selection and symbol columns go in the first list; market cap and change go in the
            // middle list; the TableSectionColumn list goes last.
            cells.add(new SelectionColumn("q.se", AndroidResources.getInteger(R.integer.selection_column_width_perc)));
            cells.add(new ScannerSymbolColumn("q.sy", AndroidResources.getInteger(R.integer.scanner_symbol_column_list_width_perc)));

            List extraCells = new ArrayList<>();
            extraCells.add(new MarketCapColumn("q.mkt.cap", AndroidResources.getInteger(R.integer.mkt_column_width_perc)));
            extraCells.add(new ScannerChangeColumn("q.ch", AndroidResources.getInteger(R.integer.last_change_column_width_perc)));

            List extraCells2 = new ArrayList<>();
            extraCells2.add(new TableSectionColumn());

            return new ColumnLayout(secType, this, cells, extraCells, extraCells2);
        }
    };

    public static LayoutType MOST_ACTIVE_OPTIONS_LAYOUT = new LayoutType("MOST_ACTIVE_OPTIONS", true) {

        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();

            cells.add(new OptionIvPercentileColumn("is.iv.p", 25));
            cells.add(new app.impact.table.VolumeColumn("is.opt.vol.avg", 25));

            List extraCells = new ArrayList<>();
            extraCells.add(new ImpactLegsTable());
            extraCells.add(new MarketDataIconsColumn());

            // The literal 50 for the symbol column plus the two 25 cells add up to 100, matching
            // IMPACT_SEARCH_RECENT_OPTIONS_LAYOUT.
            return new ColumnLayout(secType, this, new ContractHeaderTable("q.sy", 50), cells, extraCells);
        }
    };

    public static LayoutType UNLIMITED_TRADES_LAYOUT = new LayoutType("UNLIMITED_TRADES") {
        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();
            // Split fill price and total P&L at 25 each plus the 50-wide TradeSplitColumn add up
            // to 100.
            cells.add(new FillPriceSplitColumn("t.pac", 25));
            cells.add(new ProfitLossTotalColumn("t.pnl", 25));
            ArrayList extraCells = new ArrayList<>();
            return new ColumnLayout(secType, this, new TradeSplitColumn("t.sy", 50), cells, extraCells);
        }
    };

    public static LayoutType UNLIMITED_TRADES_DATE_HEADER_LAYOUT = new LayoutType("UNLIMITED_TRADES_DATE_HEADER") {
        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();
            // The date header keeps only the split P&L cell, so the 50-wide DateColumn and the
            // 25-wide cell fill 75.
            cells.add(new ProfitLossSplitColumn("t.pnl", 25));
            ArrayList extraCells = new ArrayList<>();
            return new ColumnLayout(secType, this, new DateColumn("t.sy", 50), cells, extraCells);
        }
    };

    public static LayoutType UNLIMITED_TRADES_ACCOUNT_HEADER_LAYOUT = new LayoutType("UNLIMITED_TRADES_ACCOUNT_HEADER") {
        @Override
        public ColumnLayout createLayout(String secType) {
            ArrayList cells = new ArrayList<>();
            ArrayList extraCells = new ArrayList<>();
            // The account header is a single AccountColumn with literal width 100 and empty cell
            // lists.
            return new ColumnLayout(secType, this, new AccountColumn("t.sy", 100), cells, extraCells);
        }
    };

    public static LayoutType UNLIMITED_TRADES_TRADE_GROUP_LAYOUT = new LayoutType("UNLIMITED_TRADES_TRADE_GROUP") {
        @Override
        public ColumnLayout createLayout(String secType) {
            List cells = new ArrayList<>();
            // Trade group rows use the non-split fill price and P&L classes with the same 25 and
            // 25 plus 50 widths as the unlimited trades layout.
            cells.add(new FillPriceColumn("t.pac", 25));
            cells.add(new ProfitLossColumn("t.pnl", 25));
            ArrayList extraCells = new ArrayList<>();
            return new ColumnLayout(secType, this, new TradeColumn("t.sy", 50), cells, extraCells);
        }
    };

    public static LayoutType UNLIMITED_TRADES_DISCLAIMER_FOOTNOTE_LAYOUT = new LayoutType("UNLIMITED_TRADES_DISCLAIMER_FOOTNOTE") {
        @Override
        public ColumnLayout createLayout(String secType) {
            // The footnote layout holds only a MessageColumn, built with no arguments, and two
            // empty lists.
            return new ColumnLayout(secType, this, new MessageColumn(), new ArrayList(), new ArrayList());
        }
    };
}
