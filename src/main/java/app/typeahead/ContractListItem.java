/*
 * A tree node that also reports the view type the adapter uses to choose its row holder.
 */
package app.typeahead;

import app.shared.ui.TreeAdapter;

public interface ContractListItem extends TreeAdapter.TreeNode {
    int getViewType();
}
