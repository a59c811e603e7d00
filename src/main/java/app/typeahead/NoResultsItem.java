/*
 * A row with view type 6, added in place of the search header when a search returns no chains.
 */
package app.typeahead;

import java.util.List;

import app.shared.ui.TreeAdapter;

public class NoResultsItem implements ContractListItem {
    @Override
    public List<TreeAdapter.TreeNode> getChildren() {
        return null;
    }

    @Override
    public int getViewType() {
        return 6;
    }

    @Override
    public int getChildCount() {
        return 0;
    }
}
