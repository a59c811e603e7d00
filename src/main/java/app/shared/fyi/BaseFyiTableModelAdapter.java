/*
 * A list adapter for notification rows that keeps one expanded row and can expand a requested
 * notification automatically. The table model built in createModel holds the selected notification
 * id and the wanted row state. After data-set changes, expandIfRequested looks up that id among
 * the active rows, expands it through RowViewFactory and runs the selection callback that the list
 * logic registered. pendingExpandCount makes that automatic pass run once per non-empty list until
 * resetPendingExpand is called. Two view types keep placeholder rows and notification rows apart,
 * and each row's title view gets a click listener that expands that row.
 */
package app.shared.fyi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import res.ViewIds;

import app.shared.activity.base.SubscriptionCallbacks;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.RowExpander;
import app.shared.ui.table.TableAdapter;

import app.tablemodel.ListItem;

import text.CoreUtils;

import utils.MessageUtils;

public abstract class BaseFyiTableModelAdapter
    extends TableAdapter {
  public final BaseFyiListLogic logic;
  /**
   * Volatile, so a value written on one thread is seen by others. This class only stores and
   * returns it.
   */
  public volatile boolean loading;
  public Runnable selectionCallback;
  /**
   * Zero means automatic expansion may run. expandIfRequested sets it to the row count, so it is
   * non-zero after the first attempt on a non-empty list.
   */
  public int pendingExpandCount = 0;

  public static BaseFyiListLogic getLogic(
      BaseFyiTableModelAdapter adapter) {
    return adapter.logic;
  }

  public BaseFyiTableModelAdapter(Activity host, BaseFyiListLogic listLogic,
      int layoutId,
      BaseFyiRowHolder addUserCallback,
      RecordTableModel model) {
    super(host, model, layoutId, addUserCallback);
    logic = listLogic;
  }

  /**
   * Expands the row whose id is the model's selected key (a requested FYI: notification tap, latest unread), once a
   * data change; BaseFyiFragment asks for it after resuming.
   */
  public void expandIfRequested() {
    // Once a non-empty list has been examined, later data changes skip this method until
    // resetPendingExpand sets the counter back to zero.
    if (pendingExpandCount > 0) {
      return;
    }
    List rows = getActiveRows();
    int len = rows.size();
    if (0 < len) {
      FyiListTableModel aModel = (FyiListTableModel) getRoot();
      String evalKey = aModel.getSelectedKey();
      FyiTableRow.FyiRowState stateToMatch = aModel.getRowState();
      int matchGifsIndex = -1;
      // With an empty selected key no row matches, but the counter below is still set. A key
      // stored later through onExpandRequested is therefore not acted on until a reset.
      if (CoreUtils.isNotEmpty(evalKey)) {
        for (int i = 0; i < len; i++) {
          if (CoreUtils.stringsEqual(
              ((FyiTableRow) rows.get(i)).getNotificationId(),
              evalKey)) {
            matchGifsIndex = i;
            break;
          }
        }
      }

      // Set even when no row matched: for example, 8 rows with no match leave the counter at 8.
      pendingExpandCount = len;
      if (matchGifsIndex > -1) {
        expandRowAt(matchGifsIndex);
        FyiTableRow expandRow = (FyiTableRow) getExpandedRow();
        // If the expanded row's state differs from the state stored in the model (OPENED after a
        // notification request), expandSelectedRow toggles it and writes the new state back to the
        // model.
        if (expandRow.getRowState() != stateToMatch) {
          expandSelectedRow(rows);
        }
        // The list logic registers its scrollToCurrentRow here in its constructor.
        if (null != selectionCallback) {
          selectionCallback.run();
        }
      }
    }
  }

  public void resetPendingExpand() {
    pendingExpandCount = 0;
  }

  public void setLoading(boolean loadingVal) {
    loading = loadingVal;
  }

  public boolean isLoading() {
    return loading;
  }

  public void onExpandRequested(Origin origin, String fyiNotificationId) {
    switch (origin) {
      case ON_RESUME_NOTIFICATION:
        MessageUtils.logInfo("FyiListLogic: requested to expand " +
            "FYI with ID=" + fyiNotificationId);
        FyiListTableModel model = (FyiListTableModel) getRoot();
        model.setSelectedKey(fyiNotificationId);
        model.setRowState(FyiTableRow.FyiRowState.OPENED);
        notifyChange();
        break;
      case USER_REQUESTED_DISCLAIMER:
        notifyChange();
        break;
      case ROW_CLICK:
        // indexOfFyi returns -1 for an unknown id, and RowViewFactory.expandAt returns false for
        // negative positions, so an unknown id changes nothing.
        int index = indexOfFyi(fyiNotificationId);
        expandRowAt(index);
        break;
    }
  }

  public void setSelectionCallback(Runnable callback) {
    selectionCallback = callback;
  }

  @Override
  public RowExpander allocateExpandLogic() {
    return new RowViewFactory();
  }

  /**
   * Passes the current active rows, so position indexes the same list the adapter shows.
   */
  public void expandRowAt(int position) {
    m_expandLogic.expandAt(position, getActiveRows());
  }

  public int indexOfFyi(String fyiId) {
    List rows = getActiveRows();
    for (int ind = 0; ind < rows.size(); ind++) {
      FyiTableRow aRow = (FyiTableRow) rows.get(ind);
      String aRowId = aRow.getNotification().getId();
      // The first matching row wins. A null fyiId never matches, since equals(null) is false.
      if (aRowId.equals(fyiId)) {
        return ind;
      }
    }
    return -1;
  }

  @Override
  public RecordTableModel createModel(TableAdapter adapter) {
    return new FyiListTableModel(this);
  }

  @Override
  public View getView(final int position, View convertView,
      ViewGroup root) {
    View ret = super.getView(position, convertView, root);
    View title = ret.findViewById(ViewIds.title);
    // A new listener is set on every bind and replaces the one on a reused view, so the captured
    // position always belongs to the latest bind. The title view is not null-checked, so every row
    // layout needs ViewIds.title.
    title.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        expandRowAt(position);
      }
    });
    return ret;
  }

  /**
   * The placeholder row binds just its text (bindSummary), a notification row just its details (bindDetails): each
   * kind gets the views of its own kind back from the list, not a view still holding the other kind's texts.
   */
  @Override
  public int getRowViewType(ListItem item) {
    return ((FyiTableRow) item).isPlaceholder() ? 1 : 0;
  }

  @Override
  public int getViewTypeCount() {
    // Must cover both values that getRowViewType returns, 0 and 1.
    return 2;
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    // Both data notifications re-run expandIfRequested, so a pending request is checked on every
    // data change.
    expandIfRequested();
  }

  @Override
  public void notifyDataSetInvalidated() {
    super.notifyDataSetInvalidated();
    expandIfRequested();
  }

  public void onRowViewBound(FyiTableRow row, View view) {

  }

  public FyiTableRow findRowByFyi(String fyiId) {
    final List<FyiTableRow> rows = (List<FyiTableRow>) getActiveRows();
    for (FyiTableRow row : rows) {
      if (row.getNotification().getId().equals(fyiId)) {
        return row;
      }
    }
    return null;
  }

  public void bindModelToRow(FyiTableRow row) {
    final FyiListTableModel model = (FyiListTableModel) getRoot();
    model.setSelectedKey(row.getNotificationId());
    model.setRowState(row.getRowState());
  }

  /**
   * Toggles whichever row findExpandedRow returns among the given rows, copies its id and new
   * state into the model, and refreshes. Nothing happens when no row is expanded.
   */
  public void expandSelectedRow(List rows) {
    final FyiTableRow expandableRow =
        (FyiTableRow) findExpandedRow(rows);
    if (null != expandableRow) {
      expandableRow.toggleState();
      bindModelToRow(expandableRow);
      notifyChange();
    }
  }

  // No base hook declares it (the table adapter has no per-row bind callback): kept for callers.
  public void onBindRowView(ListItem item, View view) {
    onRowViewBound((FyiTableRow) item, view);
  }

  public enum Origin {
    ON_RESUME_NOTIFICATION,
    ROW_CLICK,
    USER_REQUESTED_DISCLAIMER
  }

  public static class StateCallbacks
      implements SubscriptionCallbacks<String, String> {

    /**
     * Each callback forwards to an empty hook. resolveKey and createSubscriber return null, and
     * currentKey always reports the OPENED state name.
     */
    @Override
    public void onUnsubscribed(String key) {
      onStringValue(key);
    }

    @Override
    public String resolveKey(String key) {
      return null;
    }

    @Override
    public void subscribeWith(String key, String value) {
      onStringPair(key, value);
    }

    @Override
    public String createSubscriber(ListItem item) {
      return null;
    }

    @Override
    public void unsubscribeWithFlag(String key, boolean value) {
      onStringFlag(key, value);
    }

    public void onStringValue(String key) {

    }

    public void onStringPair(String key, String value) {

    }

    public void onStringFlag(String key, boolean value) {

    }

    @Override
    public String currentKey() {
      return FyiTableRow.FyiRowState.OPENED.name();
    }
  }

  /**
   * Builds the same holder type for both normal and expander views, each bound to the list logic's
   * subscription.
   */
  public class RowViewFactory extends RowExpander {

    @Override
    public ColumnBase createHolder(View view, int type) {
      final BaseFyiListLogic aLogic = getLogic(BaseFyiTableModelAdapter.this);
      return new BaseFyiRowHolder.FyiRowViewHolder(view, aLogic.getSubscription());
    }

    @Override
    public ColumnBase createExpanderHolder(View expanderView,
        ListItem item) {
      return createRowHolder(expanderView, (FyiTableRow) item);
    }

    public ColumnBase createRowHolder(View expanderView, FyiTableRow item) {
      final BaseFyiListLogic aLogic = getLogic(BaseFyiTableModelAdapter.this);
      return new BaseFyiRowHolder.FyiRowViewHolder(expanderView,
          aLogic.getSubscription());
    }

    @Override
    public void refresh() {
      notifyChange();
    }

    @Override
    public boolean expandAt(int position, List rows) {
      // Negative positions, such as -1 from indexOfFyi, are rejected before any state changes.
      if (position < 0) {
        return false;
      }
      // The expanded row (the clicked one, or the one still expanded when the base expand does not take place) is
      // toggled: a tap opens a closed row and closes an open one. The model is bound to the clicked row.
      boolean ret =  super.expandAt(position, rows);
      expandSelectedRow(rows);
      // This is reached for any non-negative position, so position must be below rows.size().
      bindModelToRow((FyiTableRow) rows.get(position));
      return ret;
    }

    @Override
    public SubscriptionCallbacks<String, String> getSubscription() {
      // Returns a fresh StateCallbacks on each call; the object holds no state.
      return new StateCallbacks();
    }
  }
}
