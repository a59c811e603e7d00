/*
 * A direct debit tree row holding one fixed boolean flag, reported with view type 5.
 */
package app.directdebit;

import app.shared.ui.TreeAdapter.BaseTreeNode;

public class DirectDebitFlagItem extends BaseTreeNode implements DirectDebitItem {
  public final boolean flag;

  public DirectDebitFlagItem(boolean flag) {
    this.flag = flag;
  }

  @Override public int getViewType() {
    return 5;
  }

  public boolean isFlagged() {
    return flag;
  }
}
