/*
 * Feeds a RecyclerView list for choosing a contract. Position 0 holds a selector view inflated
 * once in the constructor, position 1 a header with title and result count, then one row per
 * displayed contract, then an optional show-more row and an optional bottom section with a select
 * button. setContracts copies the full list under a lock and runs contractFilter with the current
 * constraint string; the filter builds a subset on a worker thread, and publishResults swaps it
 * into displayedContracts and refreshes the list. saveState and restoreState carry the constraint
 * across recreation, and row taps, favorite taps and the select button report to
 * OnContractSelectListener.
 */
package app.trade.activity.selectcontract;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.contract.state.CachingContractSelector;

import app.contract2.ContractDescription;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.activity.base.DialogButtons;
import sab.gt.app.R;
import app.shared.ui.table.FixedColumnTextView;

import text.CoreUtils;
import utils.NumberUtils;
import utils.StringHelper;
import utils.MessageUtils;

import app.compat.AndroidResources;

/**
 * adapter that shows contract list
 */
public class ContractSelectAdapter extends RecyclerView.Adapter implements Filterable {
    /**
     * Constraint strings understood by contractFilter; SHOW_CONTRACT_CONSTRAINT is only the Bundle
     * key under which saveState stores the active constraint.
     */
    private static final String SHOW_ALL_CONTRACTS = "SHOW_ALL_CONTRACTS";
    private static final String SHOW_LESS_CONTRACTS_IF_NEEDED = "SHOW_LESS_CONTRACTS_IF_NEEDED";
    private static final String SHOW_CONTRACT_CONSTRAINT = "SHOW_CONTRACT_CONSTRAINT";

    /**
     * View types returned by getItemViewType; onCreateViewHolder picks the holder class from them.
     */
    private static final int ROW_VIEW_TYPE = 0;
    private static final int SELECTOR_VIEW_TYPE = 1;
    private static final int BOTTOM_VIEW_TYPE = 2;
    private static final int SHOW_MORE_VIEW_TYPE = 3;
    private static final int HEADER_VIEW_TYPE = 4;

    /**
     * displayedContracts backs the contract rows, offset by two adapter positions; allContracts is
     * the unfiltered source, locked on its own monitor because performFiltering reads it off the
     * main thread.
     */
    public final List displayedContracts = new ArrayList();
    public final List allContracts = new ArrayList();
    public final OnContractSelectListener listener;

    public final boolean instrumentMode;
    public CachingContractSelector.ContractListItem selectedContract;

    public final boolean favoritesEnabled;
    /**
     * Cap used by SHOW_LESS_CONTRACTS_IF_NEEDED; when the full list is longer than this, only this
     * many rows are shown.
     */
    public int minVisibleCount = 5;
    /**
     * When false, a bottom section row is appended, and the show-more row, if any, moves to the
     * second-to-last position.
     */
    public boolean showMoreEnabled = true;
    /**
     * Current constraint; performFiltering overwrites it on every request, so it reflects the
     * latest filter call even before results are published.
     */
    public CharSequence filterConstraint;
    public ViewGroup selectorsView;
    public final Filter contractFilter = new Filter() {

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            ContractSelectAdapter.this.filterConstraint = constraint;
            FilterResults filterResults = new FilterResults();
            List results = new ArrayList();
            List contracts;
            // Snapshot under the same lock setContracts writes with, so the iteration below cannot
            // see a half-replaced list.
            synchronized (allContracts) {
                contracts = new ArrayList(allContracts);
            }
            if (CoreUtils.objectsEqual(filterConstraint, SHOW_ALL_CONTRACTS)) {
                results.addAll(contracts);
            } else if (CoreUtils.objectsEqual(filterConstraint, SHOW_LESS_CONTRACTS_IF_NEEDED)) {
                // Example with minVisibleCount 5 and seven contracts where only the sixth has a
                // local symbol: the first five fill results, the sixth replaces the fifth, the
                // seventh is skipped, so five rows remain and the last one is the latest later
                // contract that has a local symbol.
                if (contracts.size() > minVisibleCount) {
                    for (CachingContractSelector.ContractListItem contract : (List<CachingContractSelector.ContractListItem>) contracts) {
                        if (results.size() < minVisibleCount) {
                            results.add(contract);
                        } else if (contract.getItem() != null && CoreUtils.isNotBlank(contract.getItem().getLocalSymbol())) {
                            int pos = results.size() - 1;
                            results.remove(pos);
                            results.add(pos, contract);
                        }
                    }
                } else {
                    results.addAll(contracts);
                }
            } else {
                // Any other constraint falls back to the full list and logs the unexpected value.
                results.addAll(contracts);
                MessageUtils.logError("ContractSelectListAdapter.Filter: unknown filter-constraint=" + constraint); // wrong constraint
            }
            filterResults.values = results;
            filterResults.count = results.size();
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Runs on the main thread; notifyDataSetChanged is needed because the row count and
            // the show-more and bottom positions can all shift with the new list.
            if (filterResults.values != null) {
                displayedContracts.clear();
                displayedContracts.addAll((Collection) filterResults.values);
                notifyDataSetChanged();
            }
        }
    };

    /**
     * constructor
     * @param context context
     * @param listener contract select listener
     * @param favoritesEnabled true if add to favorites button should be shown
     * @param instrumentMode true if instrument select mode
     */
    public ContractSelectAdapter(Context context, OnContractSelectListener listener, boolean favoritesEnabled, boolean instrumentMode) {
        this.listener = listener;
        // Starts in the capped mode, so the first setContracts shows at most minVisibleCount rows.
        filterConstraint = SHOW_LESS_CONTRACTS_IF_NEEDED;
        this.favoritesEnabled = favoritesEnabled;
        // Inflated once with no parent and reused as the position-0 row; inflating without a root
        // leaves no layout params, so full width and wrapped height are set here.
        selectorsView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.contract_select_selectors, null);
        selectorsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.instrumentMode = instrumentMode;
    }

    /**
     * sets the contract list to filter from
     * @param contractList contract list
     */
    public void setContracts(List contractList) {
        synchronized (allContracts) {
            allContracts.clear();
            allContracts.addAll(contractList);
        }
        // Reapplies the active constraint so a refreshed list keeps its capped or expanded mode;
        // the displayed rows change later, when publishResults runs.
        getFilter().filter(filterConstraint);
    }

    /**
     * returns the contract shown at given position
     * @param position adapter position
     * @return the contract, or null if the position is not a contract row
     */
    public CachingContractSelector.ContractListItem getContractAt(int position) {
        // Contract rows start at adapter position 2, so position 2 maps to displayedContracts
        // index 0; positions of any other view type give null.
        if (getItemViewType(position) == ROW_VIEW_TYPE) {
            return (CachingContractSelector.ContractListItem) displayedContracts.get(position - 2); // skip first row (selectors) and select_contract row
        }
        return null;
    }

    public CachingContractSelector.ContractListItem getSelectedContract() {
        return selectedContract;
    }

    @Override
    public Filter getFilter() {
        return contractFilter;
    }

    /**
     * @return true if all available contracts ARE shown, false if filter is applied
     */
    public boolean isAllContractsShown() {
        // True after show-all was requested, or when the cap removed nothing, e.g. four contracts
        // with minVisibleCount 5; this decides whether a show-more row exists.
        return CoreUtils.objectsEqual(filterConstraint, SHOW_ALL_CONTRACTS)
                || allContracts.size() == displayedContracts.size();
    }

    public void setShowMoreEnabled(boolean enabled) {
        showMoreEnabled = enabled;
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Falls back to the capped mode when no constraint was saved, then refilters so the
            // displayed list matches it.
            filterConstraint = savedInstanceState.getString(SHOW_CONTRACT_CONSTRAINT, SHOW_LESS_CONTRACTS_IF_NEEDED);
            getFilter().filter(filterConstraint);
        }
    }

    public void saveState(Bundle outstate) {
        if (outstate != null) {
            // A null constraint is stored as the capped mode, so restoreState always reads back a
            // known string.
            outstate.putString(SHOW_CONTRACT_CONSTRAINT, filterConstraint != null ? filterConstraint.toString() : SHOW_LESS_CONTRACTS_IF_NEEDED);
        }
    }

    public ViewGroup getSelectorsView() {
        return selectorsView;
    }

    public void showAllContracts() {
        // Once published, isAllContractsShown turns true and the show-more row drops out of
        // getItemCount.
        getFilter().filter(SHOW_ALL_CONTRACTS);
    }

    @Override
    public int getItemCount() {
        // Example: seven contracts capped to five with showMoreEnabled false give 2 + 5 + 1 + 1 =
        // 9 rows: selectors, header, five contracts, show more, bottom section.
        return 2 + displayedContracts.size() // 2 -> selectors row and title row
                + (isAllContractsShown() ? 0 : 1) // show more button only if not all data is shown
                + (showMoreEnabled ? 0 : 1);// show bottom section only if show more is disabled
    }

    /**
     * Header row; the title is chosen from instrumentMode once at creation, and the result count
     * is set on each bind.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        public final TextView resultsCaption;

        public HeaderHolder(View view, boolean instrumentMode) {
            super(view);

            TextView title = view.findViewById(R.id.selectContractTitle);
            title.setText(instrumentMode
                    ? R.string.SELECT_INSTRUMENT
                    : R.string.SELECT_CONTRACT);

            resultsCaption = view.findViewById(R.id.resultsQtyCaption);

            resultsCaption.setVisibility(View.GONE); // hide by default
        }

        /**
         * sets search result counter - hides it if counter is not greater than one
         *
         * @param resultsCount - search results count
         */
        public void setResultCount(int resultsCount) {
            // A count of 0 or 1 hides the caption, though its text is still updated; the number is
            // formatted with NumberUtils.locale.
            resultsCaption.setVisibility(resultsCount > 1 ? View.VISIBLE : View.GONE);
            resultsCaption.setText(AndroidResources.getFormattedString(R.string.RESULTS,
                    NumberFormat.getNumberInstance(NumberUtils.locale).format(resultsCount)));
        }
    }

    /**
     * Holder for one contract row, with click handlers on the whole row and on the favorite
     * button.
     */
    public class ContractRowHolder extends RecyclerView.ViewHolder {
        public final FixedColumnTextView primaryText;
        public final FixedColumnTextView secondaryText;
        public final View favoriteButton;
        public final View rowView;
        public final boolean favoritesEnabled;

        public ContractRowHolder(View view, boolean favoritesEnabled) {
            super(view);
            this.rowView = view;
            primaryText = view.findViewById(R.id.description_1);
            secondaryText = view.findViewById(R.id.description_2);
            favoriteButton = view.findViewById(R.id.hearth_button);
            this.favoritesEnabled = favoritesEnabled;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not captured at bind time, because the
                    // holder is recycled across positions; NO_POSITION means it is no longer
                    // bound, so the tap is ignored.
                    int position = getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        selectedContract = getContractAt(position);
                        listener.onContractClick(selectedContract);
                    }
                }
            });
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same lookup as the row click; both paths set selectedContract before calling
                    // the listener, so getSelectedContract returns the last tapped row.
                    int position = getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        selectedContract = getContractAt(position);
                        listener.onFavoriteClick(selectedContract);
                    }
                }
            });
        }

        public void bind(CachingContractSelector.ContractListItem contract) {
            ContractDescription item = contract != null ? contract.getItem() : null;
            // A missing item shows placeholder text and hides the secondary line and favorite
            // button, returning early so the favorite visibility below is not reapplied.
            if (item == null) {
                primaryText.setText(AndroidResources.getString(R.string.NO_DATA));
                secondaryText.setVisibility(View.GONE);
                favoriteButton.setVisibility(View.GONE);
                return;
            } else if (CoreUtils.isNotBlank(item.getCurrency())) {
                primaryText.setText(item.getSymbol() + " " + StringHelper.replaceRecordSeparator(item.getCurrency()));
                String priEx = item.getPrimaryExchange();
                if (CoreUtils.isNotBlank(priEx)) {
                    secondaryText.setText(CoreUtils.isNotBlank(item.getLocalSymbol()) ? StringHelper.replaceRecordSeparator(priEx) : priEx);
                    secondaryText.setVisibility(View.VISIBLE);
                } else {
                    secondaryText.setVisibility(View.GONE);
                }
            } else {
                // Without a currency the list item's own toString is shown on a single line.
                primaryText.setText(contract.toString());
                secondaryText.setVisibility(View.GONE);
            }
            // Visibility is set on every bind because a recycled holder may still carry GONE from
            // an earlier empty item.
            if (favoritesEnabled) {
                favoriteButton.setVisibility(View.VISIBLE);
            } else {
                favoriteButton.setVisibility(View.GONE);
            }
        }
    }

    public class BottomSectionHolder extends RecyclerView.ViewHolder {

        public BottomSectionHolder(View view) {
            super(view);
            // Wires the button, labelled with the upper-cased SELECT text, to listener.onSelect;
            // the two remaining arguments are passed as null.
            new DialogButtons(view, AndroidResources.getString(R.string.SELECT).toUpperCase(), new Runnable() {
                @Override
                public void run() {
                    listener.onSelect();
                }
            }, null, null);
            view.setBackground(null);
        }
    }

    public class ShowMoreHolder extends RecyclerView.ViewHolder {

        public ShowMoreHolder(View view) {
            super(view);
            Button showMoreButton = (Button) view.findViewById(R.id.showMoreButton);
            // Expands the list to every contract; the resulting refresh removes this row.
            showMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAllContracts();
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return SELECTOR_VIEW_TYPE;
        } else if (position == 1) {
            return HEADER_VIEW_TYPE;
        } else if (position == (getItemCount() - 1) && !showMoreEnabled) {
            return BOTTOM_VIEW_TYPE;
        } else if (((position == (getItemCount() - 1) && showMoreEnabled) || (position == (getItemCount() - 2) && !showMoreEnabled)) && !isAllContractsShown()) {
            return SHOW_MORE_VIEW_TYPE;
        }
        return ROW_VIEW_TYPE;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case ROW_VIEW_TYPE:
                // A null entry leaves the row holder unbound; selector rows need no binding
                // because the shared view is shown as it is.
                CachingContractSelector.ContractListItem contract = getContractAt(position);
                if (contract != null) {
                    ((ContractRowHolder) holder).bind(contract);
                }
            case SELECTOR_VIEW_TYPE:
                break;
            case HEADER_VIEW_TYPE:
                ((HeaderHolder) holder).setResultCount(allContracts.size());
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case ROW_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_select_list_row, parent, false);
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new ContractRowHolder(view, favoritesEnabled);
            case BOTTOM_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_section, parent, false);
                return new BottomSectionHolder(view);
            case SELECTOR_VIEW_TYPE:
                // ViewHolder is abstract, hence the empty anonymous subclass; every selector
                // holder wraps the same selectorsView instance.
                return new RecyclerView.ViewHolder(selectorsView) {};
            case SHOW_MORE_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_select_show_more, parent, false);
                return new ShowMoreHolder(view);
            case HEADER_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_select_list_header, parent, false);
                return new HeaderHolder(view, instrumentMode);
            default:
                return null;
        }
    }

    public interface OnContractSelectListener {
        /**
         * invoked when user touched specific contract item
         * @param contract select contract
         */
        void onContractClick(CachingContractSelector.ContractListItem contract);

        /**
         * invoked when user touched favorite button of particular contract item
         * @param contract selected contract
         */
        void onFavoriteClick(CachingContractSelector.ContractListItem contract);

        /**
         * Fired by the bottom section's select button, which appears only while showMoreEnabled is
         * false.
         */
        void onSelect();
    }
}
