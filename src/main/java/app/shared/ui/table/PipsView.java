/*
 * Implemented by cell views that show pips, with counts from CellDecorations.applyPips.
 */
package app.shared.ui.table;

public interface PipsView {
	void pips(int decimalPlaces);
}
