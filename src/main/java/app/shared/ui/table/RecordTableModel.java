/*
 * List model that keeps rows in an ItemListHolder and turns its change events into calls on a
 * TableController. An event is dropped when no controller is set or while suppressEvents is true;
 * dropped events are logged only when control is globally paused. Work can be posted to the main
 * thread through a handler bound to the main looper.
 */
package app.shared.ui.table;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import app.compat.AndroidResources;
import app.config.AppServices;
import control.Control;
import res.StringIds;
import app.tablemodel.DefaultItemListHolder;
import app.tablemodel.ItemListHolder;
import app.tablemodel.ListModelBase;
import utils.BaseLogger;
import utils.ObjectVector;

public class RecordTableModel extends ListModelBase {
  public static final BaseLogger log = new BaseLogger("PPTM: ");
  public static final String TABLE_NAME = AndroidResources.getString(StringIds.tableName);
  public final Handler handler;
  public TableController listener;
  public boolean suppressEvents;

  public RecordTableModel(TableController listener) {
    this(listener, new DefaultItemListHolder());
  }

  public RecordTableModel(TableController listener, ItemListHolder holder) {
    super(holder);

    // Bound to the main looper, so postOnUiThread and runOnUi run their tasks on the UI thread
    // whatever thread calls them.
    this.handler = new Handler(Looper.getMainLooper());

    this.listener = listener;
  }

  @Override
  public void fireEvent(int eventThrown, int eventRow) {
    if (listener == null) {
      return;
    }

    if (suppressEvents) {
      if (Control.isGlobalPaused()) {
        log.warning("fireDataChangedEvent(" + eventThrown + ", " + eventRow + ") ignored on " + this);
      }
    } else if (eventThrown == ListModelBase.EVENT_ROW_CHANGED) {
      listener.scrollToPosition(eventRow);
    } else if (eventThrown == ListModelBase.EVENT_ROW_ADDED) {
      listener.notifyChange();
    } else if (eventThrown == ListModelBase.EVENT_CLEARED) {
      listener.notifyInvalidated();
    } else {
      listener.onResume();
    }
  }

  @Override
  public void fireMultiIndexEvent(int[] columnIds) {
    if (listener == null) {
      return;
    }

    if (suppressEvents) {
      if (Control.isGlobalPaused()) {
        log.warning("fireDataChangedEvent([]) ignored on " + this);
      }
    } else {
      listener.setColumnIds(columnIds);
    }
  }

  @Override
  public String getErrorText() {
    return AndroidResources.getString(StringIds.errorMessage);
  }

  @Override
  public String getLoadingText() {
    return TABLE_NAME;
  }

  @Override
  public String getModelName() {
    return "BaseTableModel";
  }

  @Override
  public String getEmptyText() {
    return AndroidResources.getString(StringIds.emptyMessage);
  }

  public TableController getListener() {
    return listener;
  }

  public void runOnUi(Runnable runnable) {
    postOnUiThread(runnable);
  }

  public void setListener(TableController listener) {
    this.listener = listener;
  }

  public void addItem2(ObjectVector newRows) {
    // fill into model
    getItems().copyFrom(newRows);

    // The row passed is the item count after the copy, for example 12 when the holder ends with 12
    // rows, not the index of one added row.
    fireEvent(EVENT_ROW_ADDED, getItems().size());
  }

  public Context getHostContext() {
    // Falls back to the application context from AppServices when there is no controller or the
    // controller's activity is null.
    ContextWrapper act = this.listener != null ? listener.activity() : null;
    if (act == null) {
      return AppServices.getInstance().getContext();
    }

    return act;
  }

  public final void postOnUiThread(Runnable task) {
    handler.post(task);
  }

  /**
   * Returns true only when a controller took the pending action; with no controller the runnable
   * is not handed anywhere.
   */
  public boolean requestAction(boolean selected, int index, Runnable todo) {
    boolean res = false;
    if (listener != null) {
      listener.setPending(selected, index, todo);
      res = true;
    }

    return res;
  }

  /** The row at the index (the list screens read the selected row through it). */
  public app.tablemodel.ListItem getRow(int index) {
    return getItems().getItem(index);
  }

  public void notifyItem(int row) {
    if (listener != null) {
      listener.onPositionChanged(row);
    }
  }

  public void clear() {
    // No EVENT_CLEARED is fired here, so the controller is not told about the empty list.
    getItems().removeAllElements();
  }
}
