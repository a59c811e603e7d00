/*
 * A direct debit tree row with no data, always of view type 6.
 */
package app.directdebit;

import app.shared.ui.TreeAdapter.BaseTreeNode;

public class DirectDebitEmptyItem extends BaseTreeNode implements DirectDebitItem {
  @Override public int getViewType() {
    return 6;
  }
}
