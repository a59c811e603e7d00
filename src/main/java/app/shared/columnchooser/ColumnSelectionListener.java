package app.shared.columnchooser;

import app.optionchain2.ContractStateHost;

/**
 * Callbacks for a column chooser: a toggle change, or the option chain's cell listener (its picks).
 */
public interface ColumnSelectionListener {
	void onSelectionChanged(ToggleState selected);
	void onColumnSelected(ContractStateHost optionChainSelection);
}
