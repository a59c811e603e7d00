/*
 * Trades list adapter that can add a GFIS notification row. When the cache manager reports GFIS
 * enabled, a GfisRowType is appended before the superclass adds its own notification rows. The
 * view-type, cell-layout and layout-resource lookups each send that row to type 2, a single-cell
 * layout and gfis_row, and pass every other row to TradesAdapter. The row layout resource depends
 * on impact-only mode, the header is hidden, and the empty text reads loading until the model has
 * loaded.
 */
package app.trades;

import control.AllowedFeatures;
import control.Control;

import java.util.List;

import app.tablemodel.ListItem;
import rentenex.TradeRecord;

import app.activity.trades.TradesFragment;
import app.activity.trades.TradeRow;
import app.activity.trades.TradesAdapter;
import sab.gt.app.R;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.SimpleCellColumn;

import app.compat.AndroidResources;

public class TradesListAdapter extends TradesAdapter {

  /**
   * One single-cell layout object is reused for every GFIS row.
   */
  public final ColumnLayout rowLayout = new ColumnLayout(ColumnLayout.singletonList(new SimpleCellColumn()));

  public TradesListAdapter(TradesFragment ordersFragment) {
    super(ordersFragment, (AllowedFeatures.isImpactOnly()
            ? R.layout.impact_hsbc_order_row : R.layout.impact_cd_order_row),
            BaseLayoutManager.getTradesImpactLayout());
  }

  @Override
  public boolean isHeaderVisible() {
    return false;
  }

  @Override
  public String getText() {
    return AndroidResources.getString(dataModel != null && dataModel.isLoaded() ?
            R.string.NO_ITEMS_TO_DISPLAY : R.string.LOADING);
  }

  @Override
  public void addNotificationIfNeeded(List<ListItem> activeRows, List<TradeRecord> trades) {
    if (Control.getInstance().getCacheManager().isGfisEnabled()) {
      final GfisRowType gfis = new GfisRowType();
      // The GFIS row goes in ahead of whatever rows the superclass adds next.
      activeRows.add(gfis);
    }
    super.addNotificationIfNeeded(activeRows, trades);
  }

  @Override
  public int getRowViewType(ListItem row) {
    return getItemViewTypeFor((TradeRow) row);
  }

  @Override
  public int getItemViewTypeFor(TradeRow convertRow) {
    if (convertRow instanceof GfisRowType) {
      // Matches GfisRowType.getRowType, which also returns 2.
      return 2;
    } else {
      return super.getItemViewTypeFor(convertRow);
    }
  }

  @Override
  public ColumnLayout getRowLayout(ListItem row) {
    return getCellFor((TradeRow) row);
  }

  @Override
  public ColumnLayout getCellFor(TradeRow convertRow) {
    if (convertRow instanceof GfisRowType) {
      return rowLayout;
    } else {
      return super.getCellFor(convertRow);
    }
  }

  @Override
  public long getItemId(int position) {
    try {
      // Ids come from the trade id's hash; rows where the cast or the trade lookup throws fall
      // back to the superclass id.
      final TradeRow row = (TradeRow) getActiveRows().get(position);
      return row.getTrade().getTradeId().hashCode();
    } catch (Exception e) {
      return super.getItemId(position);
    }
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public int getViewTypeCount() {
    // One extra view type is needed for the GFIS row.
    return super.getViewTypeCount() + 1;
  }

  @Override
  public int getRowLayoutId(ListItem row) {
    return getLayoutIdFor((TradeRow) row);
  }

  @Override
  public int getLayoutIdFor(TradeRow convertRow) {
    if (convertRow instanceof GfisRowType) {
      return R.layout.gfis_row;
    } else {
      return super.getLayoutIdFor(convertRow);
    }
  }

  @Override
  public boolean showEmptyPlaceholder() {
    return true;
  }
}
