/*
 * Wraps one option chain as an expandable group row in the type-ahead result tree. It exposes the
 * chain's identity fields to the header row and builds one DerivativeItem child for each contract
 * that OptionChain.buildChain selects. The children list is refilled in place by populateChildren,
 * both at construction and on refreshChildren, so anyone holding the list sees the new contents.
 */
package app.typeahead;

import contract.ContractDetails;
import contract.OptionsWizardMode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import utils.MessageUtils;

import app.contract2.OptionChain;

import app.shared.ui.TreeAdapter;

public class ContractGroupItem implements ContractListItem {
    public final Pattern pattern;
    /**
     * Owned by this item and never replaced, only cleared and refilled, so getChildren returns the
     * same instance across refreshes.
     */
    public final List<TreeAdapter.TreeNode> children;
    public final OptionChain underlying;
    /**
     * Passed to every child as its highlighted flag, which gates the heart button in
     * DerivativeViewHolder.
     */
    public final boolean matchesFilter;
    public final OptionsWizardMode wizardMode;

    public ContractGroupItem(OptionChain underlying, Pattern pattern, boolean matchesFilter, boolean showAll, OptionsWizardMode wizardMode) {
        this.underlying = underlying;
        this.pattern = pattern;
        this.children = new ArrayList();
        this.matchesFilter = matchesFilter;
        this.wizardMode = wizardMode;
        // Runs after every field is assigned because populateChildren reads underlying,
        // matchesFilter and wizardMode. It is final, so a subclass cannot change what runs during
        // construction.
        populateChildren(showAll);
    }

    @Override
    public int getViewType() {
        // View type 0 makes TypeAheadAdapter create a ContractViewHolder for this row.
        return 0;
    }

    @Override
    public List<TreeAdapter.TreeNode> getChildren() {
        return this.children;
    }

    @Override
    public int getChildCount() {
        return getChildren().size();
    }

    public OptionChain getUnderlying() {
        return this.underlying;
    }

    public String getContractId() {
        return this.underlying.getId();
    }

    public int getUnderlyingConid() {
        return this.underlying.getConid();
    }

    public String getSymbol() {
        return this.underlying.getSymbol();
    }

    public String getExchange() {
        return this.underlying.getExchange();
    }

    public String getExtPosition() {
        return this.underlying.getExtPosHolder();
    }

    public String getCompanyName() {
        return this.underlying.getCompanyName();
    }

    public Pattern getPattern() {
        return this.pattern;
    }

    /**
     * Reads the first derivative's category, or returns null when MessageUtils.isNotEmpty rejects
     * the list.
     */
    public String getPrimaryCategory() {
        List<ContractDetails> derivatives = this.underlying.getDerivatives();
        if (MessageUtils.isNotEmpty(derivatives)) {
            return derivatives.get(0).getCategory();
        }
        return null;
    }

    public String getPrimaryDescription() {
        List<ContractDetails> derivatives = this.underlying.getDerivatives();
        if (MessageUtils.isNotEmpty(derivatives)) {
            return derivatives.get(0).getDescription();
        }
        return null;
    }

    public final void populateChildren(boolean showAll) {
        this.children.clear();
        // The filtered list depends on showAll, and the order of the returned list becomes the
        // child order.
        List<ContractDetails> selectedDerivatives = OptionChain.buildChain(this.underlying.getFilteredDerivatives(showAll), this.underlying.getDerivatives(), this.wizardMode);
        for (int i = 0; i < selectedDerivatives.size(); i++) {
            ContractDetails contractInfo = selectedDerivatives.get(i);
            // the last child of a group uses the indented row layout
            this.children.add(new DerivativeItem(this.underlying, contractInfo, this.matchesFilter, i == selectedDerivatives.size() + -1 ? 2 : 1));
        }
    }

    /**
     * Always rebuilds with showAll true, whatever value the constructor was given.
     */
    public void refreshChildren() {
        populateChildren(true);
    }
}
