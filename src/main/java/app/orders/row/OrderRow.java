/*
 * Order list adapter that picks one of two row layouts depending on
 * AllowedFeatures.isImpactOnly(). It always uses the impact orders column layout, and its rows are
 * never selectable.
 */
package app.orders.row;

import app.orders.ui.OrderListAdapter;
import app.orders.ui.RefreshableList;
import control.AllowedFeatures;
import app.activity.base.ActivityHost;
import sab.gt.app.R;
import app.shared.ui.table.BaseLayoutManager;

public class OrderRow extends OrderListAdapter {
  public OrderRow(ActivityHost activity, RefreshableList list) {
    super(activity, list, AllowedFeatures.isImpactOnly() ? R.layout.impact_hsbc_order_row : R.layout.impact_cd_order_row,
        BaseLayoutManager.getImpactOrdersLayout());
  }

  @Override
  public boolean isSelectable() {
    return false;
  }
}
