/*
 * A direct debit tree row carrying one fixed integer count, reported with view type 7.
 */
package app.directdebit;

import app.shared.ui.TreeAdapter.BaseTreeNode;

public class DirectDebitCountItem extends BaseTreeNode implements DirectDebitItem {
  public final int count;

  public DirectDebitCountItem(int count) {
    this.count = count;
  }

  @Override public int getViewType() {
    return 7;
  }

  public int getCount() {
    return count;
  }
}
