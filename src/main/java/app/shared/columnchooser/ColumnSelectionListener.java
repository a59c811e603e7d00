package app.shared.columnchooser;

import optionchain.OptionChainSelection;

/**
 * Callbacks for a column chooser: a toggle change, or a pick from an option chain.
 */
public interface ColumnSelectionListener {
	void onSelectionChanged(ToggleState selected);
	void onColumnSelected(OptionChainSelection optionChainSelection);
}
