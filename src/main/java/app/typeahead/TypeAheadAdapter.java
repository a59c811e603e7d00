/*
 * A tree-backed adapter for contract search type-ahead results. populateItems turns a list of
 * option chains into rows: an optional header or no-results row, one group per chain with
 * derivative children, and a footer when some chain has a selected contract. Two lists are kept.
 * allItems is the full set used whenever rows are rebuilt, and the shown list passed to setItems
 * may leave out fully selected groups. Each row's view type chooses one of seven holders, and
 * holder clicks go back through handleContractClick to the activity. Expansion changes are
 * reported to the activity through saveExpandedItemPositions.
 */
package app.typeahead;

import android.graphics.Typeface;
import android.text.Html;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.compat.AndroidResources;

import app.contract2.ContractSearchResult;
import app.contract2.OptionChain;
import app.contract2.SecType;
import app.root.UiHelper;

import contract.ContractDetails;
import contract.ContractSelector;
import contract.OptionsWizardMode;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.trade.activity.selectcontract.QueryContractActivity;
import app.trade.activity.selectcontract.SelectContractAdapter;
import sab.gt.app.R;
import app.shared.ui.SelectionAdapter;
import app.shared.ui.TreeAdapter;
import app.shared.ui.ViewHolderAdapter;
import app.shared.ui.component.LinkTextView;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;

import text.CoreUtils;

import utils.CollectionUtil;
import utils.MessageUtils;

public class TypeAheadAdapter extends TreeAdapter {
    public final QueryContractActivity activity;
    public final SelectContractAdapter.ContractSelectListener listener;
    public final LayoutInflater inflater;
    /**
     * May be null. Its text is the key under which expanded positions are saved on the activity
     * and returned by getExpandedKey.
     */
    public final ContractSearchResult.ResultNote expansionState;
    /**
     * populateItems sets this to true only when the chain list is null. updateItems sets it to
     * true when the given list is empty.
     */
    public boolean empty = true;
    public OptionsWizardMode wizardMode;
    public boolean showChevron;
    /**
     * Assigned by populateItems, which must run before notifyItemsChanged because that method
     * reads this list.
     */
    public List<ContractListItem> allItems;

    public TypeAheadAdapter(QueryContractActivity activity, SelectContractAdapter.ContractSelectListener listener, OptionsWizardMode wizardMode, boolean showChevron, ContractSearchResult.ResultNote expansionState) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.listener = listener;
        this.wizardMode = wizardMode;
        this.showChevron = showChevron;
        this.expansionState = expansionState;
    }

    private void openTradingPermissionSettings(String category) {
        this.activity.showTradingPermissionSettings(category);
    }

    public void updateItems(ArrayList items) {
        this.empty = items.isEmpty();
        super.setItems(items);
    }

    public void notifyItemsChanged(int... itemsToSave) {
        // Groups are refreshed with showAll true, so after this call every group shows its full
        // child set.
        this.listener.onContractsChanged();
        int i = 0;
        // Outside CN builds, the last entry of allItems is skipped. That is where populateItems
        // may append the permission FooterItem, which is not a group.
        int groupCount = this.allItems.size() - (!AllowedFeatures.isCnBuild() ? 1 : 0);
        for (int index = 0; index < groupCount; index++) {
            if (this.allItems.get(index) instanceof ContractGroupItem) {
                ((ContractGroupItem) this.allItems.get(index)).refreshChildren();
            }
        }
        List<Integer> tmpList = new ArrayList<>();
        if (itemsToSave != null) {
            // When nothing is shown or no positions were given, itemsToSave is passed through
            // unchanged.
            if (getItemCount() > 0 && itemsToSave.length > 0) {
                List<ContractListItem> savedItems = new ArrayList<>();
                for (int shownPosition : itemsToSave) {
                    // These positions refer to the list shown now, so the items must be read
                    // before setItems below replaces it.
                    savedItems.add((ContractListItem) getItemAt(shownPosition));
                }
                // This maps saved rows to positions in the rebuilt list, where a saved group is
                // followed by its expanded children. For allItems [header, G1 with 3 children, G2]
                // with G1 saved: the header moves i to 1, G1 records 1 and i becomes 5, and G2
                // then sits at 5.
                for (int itemIndex = 0; itemIndex < this.allItems.size(); itemIndex++) {
                    boolean newListSearch = false;
                    for (int j = 0; j < savedItems.size(); j++) {
                        // None of the item classes here override equals, so this matches the same
                        // instance. refreshChildren keeps group instances unchanged, which lets
                        // the match work.
                        if (this.allItems.get(itemIndex).equals(savedItems.get(j))) {
                            tmpList.add(Integer.valueOf(i));
                            i += this.allItems.get(itemIndex).getChildCount() + 1;
                            newListSearch = true;
                            break;
                        }
                    }
                    if (!newListSearch) {
                        i++;
                    }
                }
                setItems(this.allItems, CollectionUtil.toIntArray(tmpList));
            } else {
                setItems(this.allItems, itemsToSave);
            }
        } else {
            setItems(this.allItems);
        }
        // Runs after setItems so that the selection it saves belongs to the new list.
        saveExpandedItemPositions();
    }

    @Override
    public int getItemViewType(int position) {
        return ((ContractListItem) getItemAt(position)).getViewType();
    }

    public boolean isEmptyResults() {
        return this.empty;
    }

    @Override
    public ViewHolderAdapter.BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new ContractViewHolder(parent, this.inflater, this, this.showChevron);
            case 1:
                return new DerivativeViewHolder(parent, this.inflater, this);
            case 2:
                return new IndentedDerivativeViewHolder(parent, this.inflater, this);
            case 3:
                return new ShowMoreViewHolder(parent, this.inflater, this);
            case 4:
                return new TradingPermissionViewHolder(parent, this.inflater, this);
            case 5:
                return new SearchHeaderViewHolder(parent, this.inflater, this);
            case 6:
                return new NoResultsViewHolder(parent, this.inflater, this);
            default:
                // Any view type outside 0 to 6 throws.
                throw new IllegalArgumentException("onCreateViewHolder() called with unknown viewType = " + viewType);
        }
    }

    public void handleContractClick(OptionChain underlying, ContractDetails contract, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        // The contract's entries string is parsed as a SecType code. The result picks one of three
        // routes.
        SecType secType = SecType.fromCode(contract.getEntries());
        // Event contracts go to sectionSelected only when the event trader is enabled. Otherwise
        // they fall through to the checks below.
        if (SecType.isEventContract(secType) && Control.getInstance().getCacheManager().isEventTraderEnabled()) {
            MessageUtils.logWithFlag("onDerivativeClicked: EventTrader: underlyingConid=" + underlying.getConid(), true);
            this.activity.sectionSelected(underlying, contract, quickAddToWatchlist);
        } else if (CoreUtils.objectsEqual(secType, SecType.BOND) || contract.isSuspended()) {
            this.activity.sectionSelected(underlying, contract, quickAddToWatchlist);
        } else {
            this.activity.onDerivativeClicked(underlying, contract, quickAddToWatchlist);
        }
    }

    /**
     * Stores the current selected positions under the expansion note's text, or under null when
     * there is no note.
     */
    public final void saveExpandedItemPositions() {
        String itemText = null;
        ContractSearchResult.ResultNote resultNote = this.expansionState;
        if (resultNote != null) {
            itemText = resultNote.getText();
        }
        this.activity.setExpandedItemPositions(itemText, getSelectedPositions());
    }

    public String getExpandedKey() {
        ContractSearchResult.ResultNote resultNote = this.expansionState;
        if (resultNote == null) {
            return null;
        }
        return resultNote.getText();
    }

    public void populateItems(List<OptionChain> underlyingItems, Pattern substringPattern, boolean qualityFilter, int[] itemsToSave, boolean toggleShowMore, boolean hasResults) {
        // Only a null chain list counts as empty. An empty list still produces a NoResultsItem
        // when hasResults is true.
        this.empty = underlyingItems == null;
        List<ContractListItem> items = new ArrayList<>();
        if (!this.empty) {
            if (hasResults) {
                items.add(underlyingItems.isEmpty() ? new NoResultsItem() : new SearchHeaderItem());
            }
            for (OptionChain underlying : underlyingItems) {
                items.add(new ContractGroupItem(underlying, substringPattern, qualityFilter, toggleShowMore, this.wizardMode));
            }
        }
        // The copy is taken before any footer is added, so the footer added to allItems below is
        // separate from the shown list's footer.
        this.allItems = new ArrayList(items);
        List<ContractListItem> underlyingContracts = new ArrayList<>();
        String tmpContractId = null;
        boolean haveSelected = false;
        for (ContractListItem contractListItem : items) {
            if (contractListItem instanceof ContractGroupItem) {
                OptionChain tmpContract = ((ContractGroupItem) contractListItem).getUnderlying();
                // With toggleShowMore false, a group whose chain has every contract selected stays
                // in allItems but is left out of the shown list.
                if (toggleShowMore) {
                    underlyingContracts.add(contractListItem);
                } else if (!tmpContract.allContractsSelected()) {
                    underlyingContracts.add(contractListItem);
                }
                // Only the first chain with a selected contract supplies the footer key.
                if (!haveSelected && tmpContract.hasSelectedContract()) {
                    tmpContractId = tmpContract.getLabel();
                    haveSelected = true;
                }
            } else if (contractListItem instanceof SearchHeaderItem) {
                underlyingContracts.add(contractListItem);
            } else if (contractListItem instanceof NoResultsItem) {
                underlyingContracts.add(contractListItem);
            }
        }
        // No footer is added unless some chain has a selected contract.
        if (haveSelected) {
            if (!AllowedFeatures.isCnBuild()) {
                // Outside CN builds, allItems ends with a permission row, which is what show-more
                // reveals.
                this.allItems.add(new FooterItem(tmpContractId, true));
            }
            if (underlyingContracts.isEmpty()) {
                // If filtering hid every row, the list is rebuilt from allItems instead.
                // notifyItemsChanged also refreshes every group with showAll true.
                notifyItemsChanged(itemsToSave);
                return;
            }
            if (!AllowedFeatures.isCnBuild() || !toggleShowMore) {
                // permissionRow equals toggleShowMore. When expanded (true) this is the permission
                // row. When collapsed (false) it is a show-more row whose click shows allItems. CN
                // builds get only the show-more case.
                underlyingContracts.add(new FooterItem(tmpContractId, toggleShowMore));
            }
            setItems(underlyingContracts, itemsToSave);
            return;
        }
        setItems(underlyingContracts, itemsToSave);
    }

    /**
     * getAdapter casts the adapter this holder was created with, so every holder must be built
     * with a TypeAheadAdapter.
     */
    public abstract static class TypeAheadViewHolder extends ViewHolderAdapter.BindableViewHolder {
        public final int enabledBackground;
        public final int restrictedBackground;

        public TypeAheadViewHolder(View itemView, SelectionAdapter adapter) {
            super(itemView, adapter);
            this.enabledBackground = R.drawable.enabled_sec_type_row_background;
            this.restrictedBackground = R.drawable.restricted_sec_type_row_background;
        }

        public TypeAheadAdapter getAdapter() {
            return (TypeAheadAdapter) this.adapter;
        }
    }

    public static class NoResultsViewHolder extends TypeAheadViewHolder {
        public NoResultsViewHolder(ViewGroup container, LayoutInflater inflater, TypeAheadAdapter adapter) {
            super(inflater.inflate(R.layout.type_ahead_no_results, container, false), adapter);
            LinkTextView link = (LinkTextView) this.itemView.findViewById(R.id.no_result_details);
            // The text is set once here because the row carries no per-item data. The link in it
            // opens the search help FAQ.
            link.setText(BaseUIUtil.htmlToSpanned(AndroidResources.getString(R.string.NO_RESULTS_DETAILS)), TextView.BufferType.SPANNABLE);
            link.linkClickCallback(() -> openSearchHelp(), true);
        }

        private static void openSearchHelp() {
            LinksUtils.openFaqByIndex("contract_search_more_effective", R.string.SEARCHING_PRODUCTS_ON_OUR_PLATFORMS);
        }

        @Override
        public void bind(Object data) {
            bindNoResults((NoResultsItem) data);
        }

        /**
         * Nothing varies per item, so binding has no work to do.
         */
        public void bindNoResults(NoResultsItem noResultsItem) {
        }
    }

    public static class SearchHeaderViewHolder extends TypeAheadViewHolder {
        public SearchHeaderViewHolder(ViewGroup container, LayoutInflater inflater, TypeAheadAdapter adapter) {
            super(inflater.inflate(R.layout.type_ahead_search_header, container, false), adapter);
            TextView header = (TextView) this.itemView.findViewById(R.id.header);
            TextView subHeader = (TextView) this.itemView.findViewById(R.id.subheader);
            // The fixed texts are set once in the constructor, which is why the bind methods below
            // do nothing.
            header.setText(AndroidResources.getString(R.string.TYPE_AHEAD_HEADER_TEXT));
            subHeader.setText(AndroidResources.getString(R.string.TYPE_AHEAD_SUB_HEADER_TEXT));
        }

        @Override
        public void bind(Object data) {
            bindSearchHeader((SearchHeaderItem) data);
        }

        public void bindSearchHeader(SearchHeaderItem headerItem) {
        }
    }

    public static class TradingPermissionViewHolder extends TypeAheadViewHolder {
        public final TextView permissionLink;

        public TradingPermissionViewHolder(ViewGroup container, LayoutInflater inflater, TypeAheadAdapter adapter) {
            super(inflater.inflate(R.layout.query_contract_trading_permissons_row, container, false), adapter);
            View showMoreContainer = this.itemView.findViewById(R.id.trading_permission_row_container);
            // Clears the start and end padding and keeps the layout's top and bottom padding.
            showMoreContainer.setPadding(0, showMoreContainer.getPaddingTop(), 0, showMoreContainer.getPaddingBottom());
            this.permissionLink = (TextView) this.itemView.findViewById(R.id.permission_request_link);
            // The formatted HTML string gets the theme accent color as a hex value.
            this.permissionLink.setText(Html.fromHtml(AndroidResources.getFormattedString(R.string.REQUEST_TRADING_PERMISSION, new Object[]{BaseUIUtil.toHexColor(BaseUIUtil.getThemeColor(this.itemView.getContext(), R.attr.colorAccent))})));
        }

        public final void onPermissionLinkClick(FooterItem row, View view) {
            TypeAheadAdapter.openTradingPermissionSettingsFor(getAdapter(), row.getKey());
        }

        @Override
        public void bind(Object data) {
            bindTradingPermission((FooterItem) data);
        }

        /**
         * The listener is set again on every bind because a recycled holder must open settings for
         * the row it now shows.
         */
        public void bindTradingPermission(final FooterItem row) {
            this.permissionLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    TypeAheadAdapter.TradingPermissionViewHolder.this.onPermissionLinkClick(row, view);
                }
            });
        }
    }

    /**
     * A static bridge that lets nested holders reach the private openTradingPermissionSettings.
     */
    public static void openTradingPermissionSettingsFor(TypeAheadAdapter adapter, String category) {
        adapter.openTradingPermissionSettings(category);
    }

    public static class ShowMoreViewHolder extends TypeAheadViewHolder {
        public ShowMoreViewHolder(ViewGroup container, LayoutInflater inflater, TypeAheadAdapter adapter) {
            super(inflater.inflate(R.layout.query_contract_revel_all_search_result_row, container, false), adapter);
            View showMoreContainer = this.itemView.findViewById(R.id.show_more_container);
            // Same padding treatment as the permission row: no start or end padding.
            showMoreContainer.setPadding(0, showMoreContainer.getPaddingTop(), 0, showMoreContainer.getPaddingBottom());
        }

        @Override
        public void onItemClicked() {
            // Rebuilds the list from allItems and keeps the currently selected rows, so already
            // expanded groups stay open.
            getAdapter().notifyItemsChanged(getAdapter().getSelectedPositions());
        }

        @Override
        public void bind(Object data) {
            bindShowMore((FooterItem) data);
        }

        public void bindShowMore(FooterItem showMore) {
        }
    }

    /**
     * Used for the last child of each group, with extra bottom padding.
     */
    public static class IndentedDerivativeViewHolder extends DerivativeViewHolder {
        public final View itemContainer;

        public IndentedDerivativeViewHolder(ViewGroup container, LayoutInflater inflater, TypeAheadAdapter adapter) {
            super(container, inflater, adapter);
            int extraBottomPadding = AndroidResources.getDimensionPixels(R.dimen.card_offset);
            this.itemContainer = this.itemView.findViewById(R.id.item_container);
            // The padding is taken from itemView plus card_offset, but it is applied to
            // itemContainer.
            this.itemContainer.setPadding(this.itemView.getPaddingStart(), this.itemView.getPaddingTop(), this.itemView.getPaddingEnd(), this.itemView.getPaddingBottom() + extraBottomPadding);
        }

        @Override
        public void bind(Object data) {
            bindDerivative((DerivativeItem) data);
        }

        @Override
        public void bindDerivative(DerivativeItem derivative) {
            super.bindDerivative(derivative);
            // The container background follows the parent chain's all-selected state, while the
            // superclass sets the inner row's background from the contract itself.
            this.itemContainer.setBackgroundResource(derivative.getUnderlying().allContractsSelected() ? this.restrictedBackground : this.enabledBackground);
        }
    }

    public static class DerivativeViewHolder extends TypeAheadViewHolder {
        public final View clickableContainer;
        public final View heartButton;
        public final TextView nameView;

        public DerivativeViewHolder(ViewGroup container, LayoutInflater inflater, TypeAheadAdapter adapter) {
            super(inflater.inflate(R.layout.query_contract_type_ahead_derivative, container, false), adapter);
            this.nameView = (TextView) this.itemView.findViewById(R.id.derivative_name);
            this.heartButton = this.itemView.findViewById(R.id.hearth_button);
            this.clickableContainer = this.itemView.findViewById(R.id.clickable_container);
        }

        public final void onRowClick(View v) {
            // -1 means the holder has no current adapter position, and the click is then ignored.
            if (getAdapterPosition() != -1) {
                DerivativeItem derivativeItem = (DerivativeItem) getAdapter().getItemAt(getAdapterPosition());
                getAdapter().handleContractClick(derivativeItem.getUnderlying(), derivativeItem.getContract(), ContractSelector.QuickAddToWatchlist.NONE);
            }
        }

        public final void onHeartClick(View v) {
            if (getAdapterPosition() != -1) {
                DerivativeItem derivativeItem = (DerivativeItem) getAdapter().getItemAt(getAdapterPosition());
                // Same route as a row click, except the contract is also added to the watchlist.
                getAdapter().handleContractClick(derivativeItem.getUnderlying(), derivativeItem.getContract(), ContractSelector.QuickAddToWatchlist.ADD);
            }
        }

        @Override
        public void bind(Object data) {
            bindDerivative((DerivativeItem) data);
        }

        public void bindDerivative(DerivativeItem derivativeItem) {
            String derivativeName = derivativeItem.getDisplayName();
            this.nameView.setText(derivativeName);
            this.clickableContainer.setBackgroundResource(derivativeItem.isAvailable() ? this.restrictedBackground : this.enabledBackground);
            this.clickableContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    TypeAheadAdapter.DerivativeViewHolder.this.onRowClick(view);
                }
            });
            // The heart appears only for highlighted items whose contract key is a
            // watchlist-enabled type. Otherwise it is hidden again, because holders are reused.
            if (derivativeItem.isHighlighted() && SelectContractAdapter.WATCHLIST_ENABLED_TYPES.contains(derivativeItem.getContractKey())) {
                this.heartButton.setVisibility(View.VISIBLE);
                this.heartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        TypeAheadAdapter.DerivativeViewHolder.this.onHeartClick(view);
                    }
                });
                return;
            }
            this.heartButton.setVisibility(View.GONE);
        }
    }

    public static class ContractViewHolder extends TypeAheadViewHolder {
        public final ForegroundColorSpan primarySpan;
        public final StyleSpan boldSpan;
        public final TextView exchangeView;
        public final TextView extPosView;
        public final TextView symbolView;
        public final TextView companyNameView;
        public final TextView hyphenView;

        public ContractViewHolder(ViewGroup container, LayoutInflater inflater, TypeAheadAdapter adapter, boolean showChevron) {
            super(inflater.inflate(R.layout.query_contract_type_ahead_header, container, false), adapter);
            this.symbolView = (TextView) this.itemView.findViewById(R.id.symbol);
            this.companyNameView = (TextView) this.itemView.findViewById(R.id.company_name);
            this.exchangeView = (TextView) this.itemView.findViewById(R.id.exchange);
            this.hyphenView = (TextView) this.itemView.findViewById(R.id.hyphen);
            this.extPosView = (TextView) this.itemView.findViewById(R.id.ext_pos_holder);
            View expandView = this.itemView.findViewById(R.id.expand_chevron);
            // The chevron is the only control that expands the group. A tap on the rest of the row
            // selects a contract.
            BaseUIUtil.setVisibleOrGone(expandView, showChevron);
            if (showChevron) {
                expandView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        TypeAheadAdapter.ContractViewHolder.this.onExpandClick(view);
                    }
                });
            }
            int actionBarOrIconsTintColor = BaseUIUtil.getThemeColor(container.getContext(), R.attr.primary_text);
            this.primarySpan = new ForegroundColorSpan(actionBarOrIconsTintColor);
            // The spans are created once per holder and reused each time the symbol and company
            // name are highlighted.
            this.boldSpan = new StyleSpan(Typeface.BOLD);
        }

        private void onExpandClick(View v) {
            toggleExpand();
        }

        @Override
        public void onItemClicked() {
            // A tap on the header acts as a tap on the group's first contract, so the group needs
            // at least one DerivativeItem child.
            if (getAdapterPosition() != -1) {
                ContractGroupItem groupItem = (ContractGroupItem) getAdapter().getItemAt(getAdapterPosition());
                getAdapter().handleContractClick(groupItem.getUnderlying(), ((DerivativeItem) groupItem.getChildren().get(0)).getContract(), ContractSelector.QuickAddToWatchlist.NONE);
            }
        }

        @Override
        public void bind(Object data) {
            bindContract((ContractGroupItem) data);
        }

        public final void toggleExpand() {
            // Calls the base handler directly, bypassing this class's override that selects a
            // contract, and then saves the new expansion state.
            super.onItemClicked();
            TypeAheadAdapter.saveExpandedState(getAdapter());
        }

        public void bindContract(ContractGroupItem contractGroupItem) {
            Pattern substringPattern = contractGroupItem.getPattern();
            String companyName = contractGroupItem.getCompanyName();
            if (CoreUtils.isNotBlank(companyName)) {
                this.companyNameView.setVisibility(View.VISIBLE);
                UiHelper.highlightText(this.companyNameView, companyName, substringPattern, this.primarySpan, this.boldSpan);
            } else {
                this.companyNameView.setVisibility(View.GONE);
            }
            String exchangeString = contractGroupItem.getExchange();
            // The exchange and the hyphen before it are shown or hidden together.
            if (CoreUtils.isNotBlank(exchangeString)) {
                this.exchangeView.setText(exchangeString);
                this.exchangeView.setVisibility(View.VISIBLE);
                this.hyphenView.setVisibility(View.VISIBLE);
            } else {
                this.exchangeView.setVisibility(View.GONE);
                this.hyphenView.setVisibility(View.GONE);
            }
            BaseUIUtil.setStatusText(this.extPosView, contractGroupItem.getExtPosition());
            // The symbol is bidi-wrapped before the search pattern is highlighted in it.
            UiHelper.highlightText(this.symbolView, BaseUIUtil.bidiWrapDefault(contractGroupItem.getSymbol()).toString(), substringPattern, this.primarySpan, this.boldSpan);
        }
    }

    public static void saveExpandedState(TypeAheadAdapter adapter) {
        adapter.saveExpandedItemPositions();
    }
}
