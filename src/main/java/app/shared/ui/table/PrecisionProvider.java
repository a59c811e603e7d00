/*
 * Supplies the precision that CellDecorations.decimalPlaces subtracts from a value's decimal
 * count.
 */
package app.shared.ui.table;

public interface PrecisionProvider {
	int getPrecision();
}
