/*
 * Lists contract chains from a contract search as cards below the base spacer, with optional
 * search rows above them and an optional trailing row at the end. setItems filters the incoming
 * chains into contracts, hiding chains whose contracts are all selected unless showAll is set. It
 * also notes whether any chain has a selected contract, indexes the stock-bearing chains for local
 * search, and may auto-select a lone result that has a single section. getItemCount and
 * getItemViewType derive the same row layout from searchText, localSearchEnabled,
 * localMatchIndexes, hasRestrictedRow and showAll, and onBindItem maps positions back into
 * localMatchIndexes or contracts, so all three must change together. Section rows, heart buttons,
 * card headers and search rows route their clicks to the owning activity, while the show-more row
 * switches the adapter to the full list.
 */
package app.trade.activity.selectcontract;

import app.shared.ui.SetHelper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.compat.AndroidResources;

import contract.ContractDetails;
import contract.ContractSelector;
import contract.OptionsWizardMode;

import app.contract2.ContractDescriptor;
import app.contract2.ContractTag;
import app.contract2.SecType;
import app.contract2.OptionChain;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import sab.gt.app.R;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.BulletinPredicate;
import utils.CollectionUtil;
import utils.MessageUtils;

/**
 * View types used here: 1 is the base spacer, 3 a local search card, 4 the show-more row, 5 the
 * trading permission link and 0 a contract card. onCreateItemViewHolder, getItemViewType and
 * onBindItem must agree on these numbers.
 */
public class SelectContractAdapter extends BaseContractAdapter
{
    /**
     * When null, no search row is shown and contract cards follow the spacer directly; when set,
     * it is the String.format pattern for every search card label.
     */
    public final @Nullable String searchText;
    public final boolean localSearchEnabled;
    /**
     * The symbol placed in the single search label card when local search is off; it is
     * upper-cased for display and sent back to the activity unchanged on click.
     */
    public final String emptyLabel;
    public final boolean watchlistEnabled;
    public final ContractSelectListener selectListener;
    public final int bgLevel4Color;
    public final int transparentBlackColor;
    public final OptionsWizardMode wizardMode;
    /**
     * False hides chains whose contracts are all selected; true shows every chain, blocks
     * auto-selection and turns the trailing row into the trading permission link.
     */
    public boolean showAll;
    /**
     * True when any incoming chain, whether shown or filtered out, has a selected contract; a
     * trailing row can appear only then.
     */
    public boolean hasRestrictedRow;
    /**
     * The chains actually drawn as cards; null after setItems receives an empty list, which makes
     * getItemCount return 0.
     */
    public List contracts;
    public boolean quickAdded;
    /**
     * Sec type codes whose section rows get a visible heart button for adding to the watchlist;
     * they are compared against ContractDetails.getEntries().
     */
    public static final Set WATCHLIST_ENABLED_TYPES = SetHelper.setOf(
            SecType.INDEX.getCode(),
            SecType.STOCK.getCode(),
            SecType.CFD.getCode(),
            SecType.COMMODITY.getCode(),
            SecType.IOPT.getCode(),
            SecType.WARRANT.getCode(),
            SecType.BOND.getCode(),
            SecType.FUND.getCode(),
            SecType.FOREX.getCode(),
            SecType.CRYPTO.getCode());

    /**
     * Indexes into the full getItems() list, not into contracts, of chains holding at least one
     * stock contract; one local search card is shown per entry.
     */
    public List<Integer> localMatchIndexes = new ArrayList<>();

    public SelectContractAdapter(QueryContractActivity activity, @Nullable String searchText, boolean localSearchEnabled,
                                 String emptyLabel, boolean watchlistEnabled, boolean showAll,
                                 ContractSelectListener selectListener, OptionsWizardMode wizardMode)
    {
        super(activity);

        this.searchText = searchText;
        this.localSearchEnabled = localSearchEnabled;
        this.emptyLabel = emptyLabel;
        this.watchlistEnabled = watchlistEnabled;
        // Theme and resource colors are resolved once here and reused for the margin strips of
        // every card.
        this.bgLevel4Color = BaseUIUtil.getThemeColor(activity, R.attr.bg_level_4);
        this.transparentBlackColor = AndroidResources.getColor(R.color.transparent_black);
        this.showAll = showAll;
        this.selectListener = selectListener;
        this.wizardMode = wizardMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType)
    {
        View v;

        if (viewType == 3)
        {
            v = getInflater().inflate(R.layout.query_contract_local_search_card, parent, false);
            return new LocalSearchViewHolder(v);
        }
        else if (viewType == 4)
        {
            v = getInflater().inflate(R.layout.query_contract_revel_all_search_result_row, parent, false);
            return new ShowMoreViewHolder(v);
        }
        else if (viewType == 5)
        {
            v = getInflater().inflate(R.layout.query_contract_trading_permissons_row, parent, false);
            return new TradingPermissionViewHolder(v, this);
        }
        // Every other view type, in practice 0, gets a contract card.
        v = getInflater().inflate(R.layout.query_contract_card, parent, false);
        return new ContractCardViewHolder(v, watchlistEnabled);
    }

    @Override
    public void onBindItem(RecyclerView.ViewHolder holder, int position)
    {
        // The show-more row needs no binding
        if (holder.getItemViewType() == 4)
        {
            return;
        }

        else if (holder.getItemViewType() == 5)
        {
            // The permission link always takes the sec type of the first displayed chain.
            OptionChain optionChain = (OptionChain) contracts.get(0);
            TradingPermissionViewHolder vh = (TradingPermissionViewHolder) holder;
            vh.bindPermissionLink(optionChain);

            return;
        }

        else if (searchText != null && localSearchEnabled)
        {
            // Position is already shifted past the spacer: the first localMatchIndexes.size()
            // positions are search cards and the rest are contract cards. With 2 matches, position
            // 1 binds getItems().get(localMatchIndexes.get(1)) and position 3 binds
            // contracts.get(1).
            if (position < localMatchIndexes.size())
            {
                // The label joins the chain's symbol and chain tag, and the ContractDescriptor
                // string becomes the conid that a click sends back.
                OptionChain lsc = (OptionChain) getItems().get(localMatchIndexes.get(position));
                ((LocalSearchViewHolder) holder).bindConid(searchText, lsc.getSymbol() + " " + lsc.getChainTag(),
                                                           new ContractDescriptor(lsc.getConid(), lsc.getChainTag()).toString());
            }
            else
            {
                ((ContractCardViewHolder) holder).bindContract((OptionChain)contracts.get(position - localMatchIndexes.size()), getInflater());
            }
        }
        else if (position == 0 && searchText != null)
        {
            ((LocalSearchViewHolder) holder).bindLabel(searchText, emptyLabel);
        }
        else
        {
            // Without search text, the position maps straight to contracts; with search text but
            // no local search, position 0 is the label card, so position 2 binds contracts.get(1).
            int index = searchText != null ? position - 1 : position;
            ((ContractCardViewHolder) holder).bindContract((OptionChain) contracts.get(index), getInflater());
        }
    }

    @Override
    public void setItems(List items)
    {
        // Both fields are recomputed from scratch on every call, so nothing from a previous list
        // survives.
        contracts = null;
        hasRestrictedRow = false;
        if (!MessageUtils.isEmptyCollection(items))
        {
            contracts = new ArrayList();

            Iterator i = items.iterator();
            while (i.hasNext())
            {
                OptionChain contract = (OptionChain) i.next();

                // A chain is kept unless showAll is off and all of its contracts are already
                // selected.
                if (showAll || !contract.allContractsSelected())
                {
                    contracts.add(contract);
                }

                // Checked for every chain, including ones just filtered out, so a hidden chain
                // still enables the trailing row.
                if (contract.hasSelectedContract())
                {
                    hasRestrictedRow = true;
                }
            }

            // showAllContracts makes the unfiltered list the displayed one, sets showAll and
            // notifies selectListener, which also blocks the auto-select below.
            if (contracts.isEmpty())
            {
                // Nothing left after filtering: show every item instead
                showAllContracts(items);
            }
        }

        // Stored after filtering, so getItems() returns the unfiltered list that local search
        // indexes and show-more rely on.
        super.setItems(items);

        if (localSearchEnabled)
        {
            localMatchIndexes.clear();
            // A chain matches local search when at least one of its contracts is a stock.
            BulletinPredicate mi = result -> isSearchableContract((ContractDetails) result);

            if (!MessageUtils.isEmptyCollection(items))
            {
                for (int i = 0; i < items.size(); i++)
                {
                    OptionChain lsc = (OptionChain) items.get(i);
                    if (CollectionUtil.indexOfFilter(lsc.getContracts(), mi) != -1)
                    {
                        localMatchIndexes.add(i);
                    }
                }
            }
        }

        // A single result with a single section is selected right away
        if (showAll == false && Control.getInstance().getCacheManager().isAutoSelectSingleResult())
        {
            // Requires exactly one displayed chain. showAll is read after the fallback above, so a
            // list whose chains were all fully selected never auto-selects.
            if (!MessageUtils.isEmptyCollection(contracts) && contracts.size() == 1)
            {
                List optionDetailItems = ((OptionChain)contracts.get(0)).getContracts();
                boolean hasSpreads = false;
                // Spreads count only when the cache manager enables them; a section with the
                // default or primary spread tag blocks auto-selection.
                if (Control.getInstance().getCacheManager().isSpreadsEnabled())
                {
                    int spreadDetailIdx =  CollectionUtil.indexOfMatch(optionDetailItems,
                                                                       new OptionChain.SpreadTagPredicate(ContractTag.defaultTag));
                    int optSpreadDetailIdx =  CollectionUtil.indexOfMatch(optionDetailItems,
                                                                          new OptionChain.SpreadTagPredicate(ContractTag.primaryTag));

                    hasSpreads = spreadDetailIdx != -1 || optSpreadDetailIdx != -1;
                }
                // Example: a chain with one contract that is not a spread is selected at once; a
                // chain with two contracts, or whose only contract matches a spread tag, is left
                // for the user.
                if (optionDetailItems.size() == 1 && hasSpreads == false)
                {
                    quickAdded = true;
                    // The subscription is flagged as auto-selected before the selection is handed
                    // to the activity.
                    getActivity().getSubscription().setAutoSelected(true);
                    selectSection((OptionChain) contracts.get(0), (ContractDetails)optionDetailItems.get(0), ContractSelector.QuickAddToWatchlist.NONE);
                }
            }
        }
    }

    public boolean isQuickAdded()
    {
        return quickAdded;
    }

    public final void selectSection(OptionChain contract, ContractDetails item, ContractSelector.QuickAddToWatchlist quickAddToWatchList)
    {
        // Every selection, whether from a click or from auto-select, ends in the activity's
        // sectionSelected.
        getActivity().sectionSelected(contract, item, quickAddToWatchList);
    }

    public final void showAllContracts(List<OptionChain> contracts)
    {
        // The passed list becomes the displayed list; both shown callers pass the list that
        // getItems() returns, so contracts and items end up being the same list.
        this.contracts = contracts;
        showAll = true;
        // Only the listener is notified here; the show-more click calls notifyDataSetChanged
        // itself right after.
        selectListener.onContractsChanged();
    }

    public static boolean isSearchableContract(ContractDetails item)
    {
        // Tests the contract's sec type code against STOCK.
        return SecType.STOCK.matchesCode(item.getEntries());
    }

    @Override
    public int getItemCount()
    {
        if (contracts == null)
        {
            return 0;
        }

        boolean isClassicBuild = AllowedFeatures.isCnBuild();
        // When AllowedFeatures.isCnBuild() is true, the trailing row is dropped once showAll is
        // on; otherwise it depends only on hasRestrictedRow.
        boolean excludeLastSectionUpgradePlaceholder = isClassicBuild
                                                            ? showAll
                                                            : false;

        if (!hasRestrictedRow)
        {
            excludeLastSectionUpgradePlaceholder = true;
        }

        // Example: search text set, local search on, 2 local matches, 3 contracts, a restricted
        // row and isCnBuild false give 3 + 1 spacer + 2 search cards + 1 trailing row = 7 rows.
        int displaySize = contracts.size();

        if (searchText != null)
        {
            if (localSearchEnabled)
            {
                displaySize += (1 + localMatchIndexes.size());
            }
            else
            {
                // The spacer plus one label card at position 1.
                displaySize += 2; // it adds LocalSearchViewHolder
            }
        }
        else
        {
            // Only the spacer.
            displaySize += 1;
        }

        // Trailing row: show-more or trading permission link
        if (excludeLastSectionUpgradePlaceholder == false)
        {
            displaySize++;
        }
        return displaySize;
    }

    @Override
    public int getItemViewType(int position)
    {
        // This must mirror the exclusion logic in getItemCount, or the trailing row type lands on
        // the wrong position.
        boolean isClassicBuild = AllowedFeatures.isCnBuild();
        boolean excludeLastSectionUpgradePlaceholder = isClassicBuild
                                                            ? showAll
                                                            : false;

        if (position == 0)
        {
            return 1;
        }
        else if (position == (getItemCount()-1) && (hasRestrictedRow &&
                                                    excludeLastSectionUpgradePlaceholder == false))
        {
            // Before show-more is pressed the last row is the show-more button; once showAll is on
            // it becomes the permission link. In the 7-row example, position 6 is type 4 until
            // show-more is clicked.
            if (showAll)
            {
                return 5;
            }
            else
            {
                return 4;
            }
        }
        else if (searchText != null && localSearchEnabled)
        {
            // Adapter positions 1 through localMatchIndexes.size() are search cards: with 2
            // matches, positions 1 and 2 return 3, and position 3 onward returns 0.
            if (position < (localMatchIndexes.size() + 1))
            {
                return 3;
            }
            else
            {
                return 0;
            }
        }
        else if (searchText != null && position == 1)
        {
            // Without local search, only position 1 holds the search label card.
            return 3;
        }
        else
        {
            return 0;
        }
    }

    /**
     * A card for one chain, with a header showing company, symbol and exchange, and a list of
     * section rows that is grown or shrunk in place each time the holder is rebound.
     */
    public class ContractCardViewHolder extends RecyclerView.ViewHolder
    {
        public final View headerView;
        public final TextView symbolView;
        public final TextView companyView;
        public TextView extPosHolderView;
        public final TextView exchangeView;
        public final LinearLayout derivativesList;
        public final boolean watchlistEnabled;
        public final View topMarginView;
        public final View bottomMarginView;
        public final int backgroundColor;
        public final int restrictedBackgroundColor;

        public ContractCardViewHolder(View view, boolean watchlistEnabled)
        {
            super(view);

            this.headerView = view.findViewById(R.id.company_header);
            this.symbolView = view.findViewById(R.id.symbol);
            this.companyView = view.findViewById(R.id.company);
            this.extPosHolderView = (TextView) view.findViewById(R.id.ext_pos_holder);
            BaseUIUtil.setDescriptionRes(companyView, R.string.COMPANY, "COMPANY");
            this.exchangeView = view.findViewById(R.id.exchange);
            this.derivativesList = (LinearLayout) view.findViewById(R.id.derivativesList);
            BaseUIUtil.setDescriptionRes(derivativesList, R.string.DERIVATIVES_LIST, "DERIVATIVES_LIST");
            this.watchlistEnabled= watchlistEnabled;

            this.topMarginView = view.findViewById(R.id.derivative_list_top_margin);
            this.bottomMarginView = view.findViewById(R.id.derivative_list_bottom_margin);
            // These hold drawable resource ids rather than colors and are applied with
            // setBackgroundResource; the restricted one marks read-only sections and fully
            // selected chains.
            this.backgroundColor = R.drawable.enabled_sec_type_row_background;
            this.restrictedBackgroundColor = R.drawable.restricted_sec_type_row_background;
        }

        /**
         * Returns the sec type icon resource chosen from the section's sec type and exchange tag;
         * the result is passed to setImageResource.
         */
        public final int getRowColor(ContractDetails subscriptionItem)
        {
            SecType secType = SecType.fromCode(subscriptionItem.getEntries());
            ContractTag exchange = ContractTag.forKey(subscriptionItem.getExchangeCode());

            return BaseUIUtil.getSecTypeIcon(secType, exchange, subscriptionItem);
        }

        public void bindContract(OptionChain contract, LayoutInflater inflater)
        {
            String company = contract.getCompanyName();
            // The company header stands in when the company name is absent.
            if (company == null)
            {
                company = contract.getCompanyHeader();
            }
            companyView.setText(company);

            String symbol = contract.getSymbol();
            symbolView.setText(BaseUIUtil.formatSymbol(symbol));
            BaseUIUtil.setDescriptionText(symbolView, symbol, "SYMBOL");

            String chainTag = contract.getChainTag();
            exchangeView.setText(chainTag);
            BaseUIUtil.setDescriptionText(exchangeView, chainTag, "EXCHANGE");

            // Symbol and exchange are hidden together only when both are null or empty; a single
            // non-empty value shows both views.
            if ((symbol == null || symbol.length() == 0) && (chainTag == null || chainTag.length() == 0))
            {
                exchangeView.setVisibility(View.GONE);
                symbolView.setVisibility(View.GONE);
            }
            else
            {
                exchangeView.setVisibility(View.VISIBLE);
                symbolView.setVisibility(View.VISIBLE);
            }

            // The header uses the restricted drawable when every contract of the chain is already
            // selected.
            if (contract.allContractsSelected() == false)
            {
                headerView.setBackgroundResource(backgroundColor);
            }
            else
            {
                headerView.setBackgroundResource(restrictedBackgroundColor);
            }

            BaseUIUtil.setTextOrHide(extPosHolderView, contract.getExtPosHolder());

            // The section filter depends on showAll, so after show-more the same chain can produce
            // a different set of rows.
            List<ContractDetails> sections = OptionChain.buildChain(contract.getSectionFilter(isShowAll(SelectContractAdapter.this)),
                                                                                    contract.getContracts(), wizardMode);
            if (sections.isEmpty())
            {
                MessageUtils.logWarning("No section in TypeGroupSubsection. It is really weird.");
                // With no sections, all rows are cleared and no new click listeners are attached.
                derivativesList.removeAllViews();
            }
            else
            {
                // Rows are reused across binds. With 5 existing rows and 3 sections the difference
                // is -2, so removeViews(3, 2) drops the last two; with 2 rows and 4 sections, 2
                // rows are inflated.
                int viewsDifference = sections.size() - derivativesList.getChildCount();

                if (viewsDifference < 0)
                {
                    derivativesList.removeViews(derivativesList.getChildCount() + viewsDifference, viewsDifference*-1);
                }
                while (viewsDifference > 0)
                {
                    LinearLayout itemView = (LinearLayout)inflater.inflate(R.layout.query_contract_card_item, null);
                    derivativesList.addView(itemView);
                    viewsDifference--;
                }
                // After the adjustment derivativesList has exactly sections.size() children, so
                // getChildAt(i) is valid for every index.
                for (int i = 0; i < sections.size(); i++)
                {
                    ContractDetails section = sections.get(i);
                    LinearLayout itemView = (LinearLayout) derivativesList.getChildAt(i);

                    final boolean isReadOnly = section.isReadOnly();
                    itemView.setBackgroundResource(isReadOnly ? restrictedBackgroundColor : backgroundColor);
                    // The top and bottom margin strips take bgLevel4Color when the first or last
                    // section is read-only, and transparent black otherwise.
                    if (i == 0)
                    {
                        topMarginView.setBackgroundColor(isReadOnly ? bgLevel4Color : transparentBlackColor);
                    }
                    if (i == sections.size() - 1)
                    {
                        bottomMarginView.setBackgroundColor(isReadOnly ? bgLevel4Color : transparentBlackColor);
                    }

                    TextView title = (TextView) itemView.findViewById(R.id.item_txt);
                    String text = section.getDisplayText();
                    // secType starts as the raw code and becomes the description key set on the
                    // title below.
                    String secType = section.getEntries();

                    // BAG rows get a more specific key from their display text
                    if (CoreUtils.stringsEqual(secType, SecType.BAG.toString()))
                    {
                        if (CoreUtils.stringsEqual(AndroidResources.getString(R.string.FUTURES_SPREAD), text))
                        {
                            secType = "FUT_SPREAD";
                        }
                        else if (CoreUtils.stringsEqual(AndroidResources.getString(R.string.SPREAD_TEMPLATE), text))
                        {
                            secType = "SPREAD_TEMPLATE";
                        }
                        else if (CoreUtils.stringsEqual(AndroidResources.getString(R.string.FUTURES_OPTION_CHAIN), text) ||
                                CoreUtils.stringsEqual(AndroidResources.getString(R.string.FUTURES_OPTION_CHAIN_SPREADS), text))
                        {
                            secType = "FUTURES_OPTION_CHAIN";
                        }
                        else if (CoreUtils.stringsEqual(AndroidResources.getString(R.string.OPTION_CHAIN_COMBO_BUILDER), text) ||
                                CoreUtils.stringsEqual(AndroidResources.getString(R.string.OPTION_CHAIN_STRATEGY), text))
                        {
                            secType = "OPTION_CHAIN_COMBO_BUILDER";
                        }
                        else if (CoreUtils.stringsEqual(AndroidResources.getString(R.string.OPTION_WIZARD), text))
                        {
                            secType = "OPTIONS_WIZARD";
                        }
                        else if (CoreUtils.isNotEmpty(section.getNotes()))
                        {
                            // Other BAG rows use their notes as the key when those are non-empty;
                            // otherwise the key stays the BAG code.
                            secType = section.getNotes();
                        }
                    }
                    title.setText(text);
                    BaseUIUtil.setDescriptionText(title, text, secType);

                    View itemImage = itemView.findViewById(R.id.item_img);
                    int imgId = getRowColor(section);
                    ((ImageView) itemImage).setImageResource(imgId);

                    // Tapping the row selects this section without touching the watchlist.
                    itemView.setOnClickListener(new ContractClickListener(contract,
                                                                          section,
                                                                          ContractSelector.QuickAddToWatchlist.NONE));

                    View hearthButton = itemView.findViewById(R.id.hearth_button);

                    // The heart button appears only when the adapter allows the watchlist and the
                    // section's code is in WATCHLIST_ENABLED_TYPES; it selects the same section
                    // with QuickAddToWatchlist.ADD.
                    if (watchlistEnabled && WATCHLIST_ENABLED_TYPES.contains(section.getEntries()))
                    {
                        hearthButton.setVisibility(View.VISIBLE);
                        hearthButton.setOnClickListener(new ContractClickListener(contract,
                                                                                  section,
                                                                                  ContractSelector.QuickAddToWatchlist.ADD));
                    }
                    else
                    {
                        hearthButton.setVisibility(View.GONE);
                    }
                }
                // Tapping the header selects the first section built for the chain.
                headerView.setOnClickListener(new ContractClickListener(contract, sections.get(0),
                                                                        ContractSelector.QuickAddToWatchlist.NONE));
            }
        }
    }

    /**
     * Captures the chain, section and watchlist action at bind time; a click routes through
     * selectSectionOf to the activity.
     */
    public class ContractClickListener implements View.OnClickListener
    {
        public final OptionChain contract;
        public final ContractDetails contractItem;
        public final ContractSelector.QuickAddToWatchlist watchlistAction;

        public ContractClickListener(OptionChain contract, ContractDetails contractItem, ContractSelector.QuickAddToWatchlist watchlistAction)
        {
            this.contract = contract;
            this.contractItem = contractItem;
            this.watchlistAction = watchlistAction;
        }

        @Override
        public void onClick(View view)
        {
            selectSectionOf(SelectContractAdapter.this, contract, contractItem, watchlistAction);
        }
    }

    public class ShowMoreViewHolder extends RecyclerView.ViewHolder
    {
        public ShowMoreViewHolder(View view)
        {
            super(view);

            // The listener is set once per holder. A click swaps in the full list and refreshes
            // every row, which recounts the rows and turns the trailing row into the permission
            // link, or drops it when isCnBuild is true.
            view.findViewById(R.id.show_more_results).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showMoreResults(SelectContractAdapter.this, getItems());
                    notifyDataSetChanged();
                }
            });
        }
    }

    public class LocalSearchViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView textView;
        /**
         * The values a click sends back: the conid when it is set, otherwise the symbol.
         */
        @Nullable public String selectedSymbol;
        @Nullable public String selectedConid;

        public LocalSearchViewHolder(View v)
        {
            super(v);

            this.textView = v.findViewById(R.id.text);

            v.setOnClickListener(view -> onRowClicked(view));
        }

        private void onRowClicked(View v)
        {
            exitWithSelection();
        }

        private void exitWithSelection()
        {
            // A non-null conid wins, so local match cards exit by conid and the label card exits
            // by symbol.
            if (selectedConid != null)
            {
                getActivity().exitActivityForLocalSearchByConidEx(selectedConid);
            }
            else
            {
                getActivity().exitActivityForLocalSearch(selectedSymbol);
            }
        }

        public void bindLabel(String text, String symbol)
        {
            // text must be a String.format pattern whose only argument is the upper-cased,
            // formatted symbol; the unchanged symbol is what gets stored for the click.
            String symbolUpper = symbol.toUpperCase();
            String updatedText = String.format(text, BaseUIUtil.formatSymbol(symbolUpper));
            textView.setText(updatedText);

            this.selectedSymbol = symbol;
            // Cleared so that a holder reused from a local match card does not keep an old conid.
            this.selectedConid = null;
        }

        public void bindConid(String text, String symbol, String conid)
        {
            bindLabel(text, symbol);
            // Set after bindLabel, because bindLabel clears it.
            this.selectedConid = conid;
        }
    }

    /**
     * Because the class is static, it keeps an explicit adapter reference for its click handling.
     */
    public static class TradingPermissionViewHolder extends RecyclerView.ViewHolder
    {
        public final SelectContractAdapter adapter;
        public final TextView permissionLink;

        public TradingPermissionViewHolder(View view, SelectContractAdapter adapter)
        {
            super(view);
            this.adapter = adapter;

            this.permissionLink = (TextView) view.findViewById(R.id.permission_request_link);
            // The link text is HTML built from the formatted resource string, with the theme
            // accent color as its argument.
            permissionLink.setText(Html.fromHtml(AndroidResources.getFormattedString(
                    R.string.REQUEST_TRADING_PERMISSION,
                    BaseUIUtil.toHtmlColor(BaseUIUtil.getThemeColor(view.getContext(), R.attr.colorAccent)))));
        }

        public void bindPermissionLink(OptionChain optionChain)
        {
            // The listener is replaced on each bind, so it uses the sec type of the chain bound
            // most recently.
            permissionLink.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openPermissionSettings(adapter, optionChain.getSecType());
                }

            });
        }
    }

    /**
     * Notified when the displayed list switches to the full, unfiltered list.
     */
    public interface ContractSelectListener
    {
        void onContractsChanged();
    }

    /**
     * Static entry points used by the inner classes; each forwards to the matching instance method
     * of the given adapter.
     */
    public static void selectSectionOf(SelectContractAdapter adapter, OptionChain contract,
                                                            ContractDetails contractRow, ContractSelector.QuickAddToWatchlist watchlistAction)
    {
        adapter.selectSection(contract, contractRow, watchlistAction);
    }

    public static void showMoreResults(SelectContractAdapter adapter, List contracts)
    {
        adapter.showAllContracts(contracts);
    }

    public static void openPermissionSettings(SelectContractAdapter adapter, String tradingPermissionCode)
    {
        adapter.showTradingPermissionSettings(tradingPermissionCode);
    }

    /**
     * Static read accessors for fields of the given adapter.
     */
    public static OptionsWizardMode getWizardMode(SelectContractAdapter adapter)
    {
        return adapter.wizardMode;
    }

    public static int getBgLevel4Color(SelectContractAdapter adapter)
    {
        return adapter.bgLevel4Color;
    }

    public static boolean isShowAll(SelectContractAdapter adapter)
    {
        return adapter.showAll;
    }

    public static int getTransparentBlackColor(SelectContractAdapter adapter)
    {
        return adapter.transparentBlackColor;
    }

    /**
     * Forwards to the activity only when it is non-null.
     */
    private void showTradingPermissionSettings(String tradingPermissionCode)
    {
        AbstractContractSelectActivity activity = getActivity();
        if (activity != null)
        {
                activity.showTradingPermissionSettings(tradingPermissionCode);
        }
    }

}
