/*
 * Yields the display string of a cell for a given list item.
 */
package app.shared.ui.table;

import app.tablemodel.ListItem;

public interface CellValueSource {

	String getValue(final ListItem item);
}
