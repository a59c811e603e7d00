/*
 * Exposes items with per-index offsets, visible count and selection.
 */
package ui.scrolling;

import java.util.List;

public interface OffsetListSource
{
	int getItemOffset(int index);
	int getVisibleCount();
	int getSelectedIndex();

	List getItems();
}
