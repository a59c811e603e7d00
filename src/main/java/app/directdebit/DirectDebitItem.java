/*
 * Marks direct debit tree rows, each reporting a fixed integer view type.
 */
package app.directdebit;

import app.shared.ui.TreeAdapter.TreeNode;

public interface DirectDebitItem extends TreeNode {
  int getViewType();
}
