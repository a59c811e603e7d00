/*
 * The last row of a result list. It is either a trading-permission request row (view type 4) or a
 * show-more row (type 3), and it carries the key passed to the permission settings.
 */
package app.typeahead;

import java.util.List;

import app.shared.ui.TreeAdapter;

public class FooterItem implements ContractListItem {
    public final boolean permissionRow;
    public final String key;

    public FooterItem(String key, boolean permissionRow) {
        this.key = key;
        this.permissionRow = permissionRow;
    }

    @Override
    public int getViewType() {
        return this.permissionRow ? 4 : 3;
    }

    @Override
    public List<TreeAdapter.TreeNode> getChildren() {
        return null;
    }

    public String getKey() {
        return this.key;
    }

    @Override
    public int getChildCount() {
        return 0;
    }
}
