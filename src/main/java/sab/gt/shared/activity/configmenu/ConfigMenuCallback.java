/*
 * Callback contract for a menu being dismissed and its items being replaced.
 */
package sab.gt.shared.activity.configmenu;

import java.util.List;

public interface ConfigMenuCallback {
	void onMenuDismissed();

	void onMenuItemsChanged(List allItems);
}
