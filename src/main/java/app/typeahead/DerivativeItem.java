/*
 * A leaf row for one contract that keeps its parent chain, so a click can pass both to
 * TypeAheadAdapter.handleContractClick. Its view type is fixed by the caller, and it has no
 * children.
 */
package app.typeahead;

import contract.ContractDetails;

import java.util.List;

import app.contract2.OptionChain;

import app.shared.ui.TreeAdapter;

public class DerivativeItem implements ContractListItem {
    public final boolean highlighted;
    public final ContractDetails contract;
    public final OptionChain underlying;
    public final int viewType;

    public DerivativeItem(OptionChain underlying, ContractDetails contract, boolean highlighted, int viewType) {
        this.contract = contract;
        this.underlying = underlying;
        this.highlighted = highlighted;
        this.viewType = viewType;
    }

    @Override
    public int getViewType() {
        return this.viewType;
    }

    @Override
    public List<TreeAdapter.TreeNode> getChildren() {
        // Returns null rather than an empty list. getChildCount reports 0 for callers that need a
        // count.
        return null;
    }

    public ContractDetails getContract() {
        return this.contract;
    }

    public OptionChain getUnderlying() {
        return this.underlying;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    public boolean isAvailable() {
        // Returns the contract's read-only flag. DerivativeViewHolder uses the restricted
        // background when this is true.
        return this.contract.isReadOnly();
    }

    public String getContractKey() {
        // The adapter reads this string as a SecType code and checks it against the
        // watchlist-enabled types.
        return this.contract.getEntries();
    }

    public String getDisplayName() {
        return this.contract.getDisplayText();
    }

    @Override
    public int getChildCount() {
        return 0;
    }
}
