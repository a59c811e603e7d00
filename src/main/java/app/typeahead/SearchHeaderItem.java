/*
 * A header row with view type 5, placed above the groups when a search returns at least one chain.
 */
package app.typeahead;

import java.util.List;

import app.shared.ui.TreeAdapter;

public class SearchHeaderItem implements ContractListItem {
    @Override
    public List<TreeAdapter.TreeNode> getChildren() {
        return null;
    }

    @Override
    public int getViewType() {
        return 5;
    }

    @Override
    public int getChildCount() {
        return 0;
    }
}
