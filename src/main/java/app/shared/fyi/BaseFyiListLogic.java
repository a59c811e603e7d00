/*
 * Wires a notification list screen's list view to an adapter and drives paging and row expansion.
 * The constructor takes the table model from the host's subscription, has the subclass build the
 * adapter through createAdapter, and registers the selection callback, the item click listener and
 * the scroll/touch listener on the host's list view. Because createAdapter runs inside this
 * constructor, subclass overrides run before the subclass's own field initialisers.
 * ListScrollListener tracks whether the user has reached the bottom and pulled further, and then
 * calls loadMore. Static helpers read and write the notification id in intent extras.
 */
package app.shared.fyi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import app.config.AppServices;
import app.fyi.FYIManager;

import control.Control;

import feature.fyi.lib.model.FYINotification;

import res.StringIds2;

import shared.app.BaseClient;
import app.shared.ui.table.ScrollControlListView;
import app.shared.util.BaseUIUtil;
import app.shared.util.ResultCallback;

import text.CoreUtils;

import utils.MessageUtils;

public abstract class BaseFyiListLogic {
  /**
   * States of the bottom detector: NORMAL (last row not visible), LAST_IS_VISIBLE, BOTTOM
   * (scrolling stopped with the last row visible) and BOTTOM_SCROLL (a touch scroll started while
   * at the bottom).
   */
  public enum ListState {
    NORMAL,
    LAST_IS_VISIBLE,
    BOTTOM,
    BOTTOM_SCROLL
  }
  public final BaseFyiTableModelAdapter adapter;
  public final ListScrollListener scrollListener =
      new ListScrollListener();
  /**
   * The field is not final, but the constructor registers the instance held at construction time.
   */
  public AdapterView.OnItemClickListener itemClickListener =
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position,
            long id) {
          final FyiTableRow fyiRow =
              (FyiTableRow) getAdapter().getActiveRows().get(position);
          // A tapped row that reports isSelected triggers loadMore instead of opening. position is
          // used directly as an index into the adapter's active rows.
          if (fyiRow.isSelected()) {
            loadMore();
          } else {
            getHost(BaseFyiListLogic.this).listView()
                .setViewportPosition(position);
            getHost(BaseFyiListLogic.this).subscription()
                .showDisclaimer(BaseFyiTableModelAdapter.Origin.ROW_CLICK,
                    fyiRow.getNotification().getId());
          }
        }
      };

  public final FyiScreen host;

  /**
   * These static accessors let the anonymous listener and other classes reach this instance's host
   * and paging methods.
   */
  public static FyiScreen getHost(BaseFyiListLogic logic) {
    return logic.host;
  }
  public static void loadMoreFor(BaseFyiListLogic logic) {
    logic.loadMore();
  }
  public static void scrollToCurrentRowFor(BaseFyiListLogic logic) {
    logic.scrollToCurrentRow();
  }

  public BaseFyiListLogic(FyiScreen screen) {
    // host must be set before createAdapter, which receives host.activity().
    host = screen;
    FyiListTableModel model = screen.subscription().getTableModel();
    adapter = createAdapter(host.activity(), model);
    // When the adapter expands a requested row, this callback scrolls the list to it.
    adapter.setSelectionCallback(new Runnable() {
      @Override
      public void run() {
        scrollToCurrentRow();
      }
    });
    ScrollControlListView listView = host.listView();
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(itemClickListener);
    listView.setOnScrollListener(scrollListener);
    // One listener object handles both scroll and touch events, so both update a single
    // scrollState.
    listView.setOnTouchListener(scrollListener);
    BaseUIUtil.setupEmptyStateFromView(host.contentView(), listView,
        adapter);
  }

  public BaseFyiTableModelAdapter getAdapter() {
    return adapter;
  };

  public abstract BaseFyiTableModelAdapter createAdapter(Activity activity,
      FyiListTableModel tableModel);

  /**
   * The id is looked up in the activity's own intent extra first, then in Control's pending
   * redirect. Nothing is added when both are empty. The extra key is shared with getFyiId and
   * createFyiIntent.
   */
  public static void putFyiId(Activity activity, Intent intent) {
    String fyiNotificationId = getFyiId(activity);
    if (CoreUtils.isEmpty(fyiNotificationId)) {
      fyiNotificationId = Control.getInstance().getPendingRedirect();
    }

    if (CoreUtils.isNotEmpty(fyiNotificationId)) {
      intent.putExtra("sab.gt.fyi.log_id", fyiNotificationId);
    }
  }

  /**
   * Uses the same lookup as putFyiId, but builds a new intent for the activity class supplied by
   * AppServices. It returns null when no id is found, so callers must check the result.
   */
  public static Intent createFyiIntent(Activity activity) {
    String fyiLogId = getFyiId(activity);
    if (CoreUtils.isEmpty(fyiLogId)) {
      fyiLogId = Control.getInstance().getPendingRedirect();
    }

    // Empty ids are rejected here, as in putFyiId.
    if (CoreUtils.isNotEmpty(fyiLogId)) {
      MessageUtils.logWithFlag("FyiListLogic: opening FyiActivity " +
          "to display FYI with ID=" + fyiLogId, true);
      Intent intent =
          new Intent(activity, AppServices.getInstance().getFyiActivityClass());
      intent.putExtra("sab.gt.fyi.log_id", fyiLogId);
      return intent;
    }
    return null;
  }

  public static String getFyiId(Activity activity) {
    Intent intent = activity.getIntent();
    // Returns null when the activity has no intent, no extras, or no such string.
    Bundle extras = intent != null ? intent.getExtras() : null;
    return null != extras ? extras.getString("sab.gt.fyi.log_id") : null;
  }

  public static boolean isFromSystemNotify(Bundle extras) {
    // A null bundle or a missing flag counts as false.
    return null != extras && extras.getBoolean(
        "sab.gt.fyi.from.system_notify", false);
  }

  /**
   * The id comes from the host, and nothing happens when it is empty. The subscription is told
   * that the request comes from a resumed notification.
   */
  public void expandPendingFyi() {
    String fyiToExpand = host.fyiIdToExpand();
    if (CoreUtils.isNotEmpty(fyiToExpand)) {
      host.subscription().showDisclaimer(BaseFyiTableModelAdapter.Origin.ON_RESUME_NOTIFICATION,
          fyiToExpand);
    }
  }

  public final void loadMore() {
    FYIManager iyiManager = BaseClient.getInstance().getFyiManager();
    // Returns without doing anything when there is no manager or it is disabled, so the
    // placeholder changes only when a load actually starts.
    if (null == iyiManager || !iyiManager.isEnabled()) {
      return;
    }
    // The placeholder is set to the loading text before the request is made, so the list shows it
    // while the manager fetches.
    host.subscription().getTableModel().setPlaceholderState(StringIds2.loading_more);
    iyiManager.loadMore();
  }

  public final void scrollToCurrentRow() {
    FyiTableRow selectedRow =
        (FyiTableRow) adapter.getExpandedRow();
    if (null != selectedRow) {
      // indexOf gives -1 when the expanded row is no longer among the active rows. That case is
      // still logged, but no scroll happens.
      final int index = adapter.getActiveRows().indexOf(selectedRow);
      MessageUtils.logInfo(String.format("FyiListLogic scrolling to row# %s, %s",
          index, selectedRow.getNotification()));
      if (index >= 0) {
        host.listView().scrollToPosition(index);
      }
    }
  }

  public void authenticateAndRun(ResultCallback callback) {
    // Read-only accounts go through the host's full authentication with the callback. Other
    // accounts get the callback at once with the host activity.
    if (BaseClient.isReadOnlyAccount()) {
      host.startFullAuthenticationIfNeeded(callback);
    } else {
      callback.onResult(host.activity());
    }
  }

  /**
   * Marks the expanded row's notification as read through the manager. A missing manager is
   * skipped without a log entry, and a missing expanded row is logged.
   */
  public void subscribeExpandedRow() {
    final FyiTableRow fyiTableRow =
        (FyiTableRow) adapter.getExpandedRow();
    if (null != fyiTableRow) {
      final FYINotification fyiNotification =
          fyiTableRow.getNotification().getFyiNotification();
      final FYIManager fyiManager =
          BaseClient.getInstance().getFyiManager();
      if (null != fyiManager) {
        fyiManager.readNotification(fyiNotification);
      }
    } else {
      MessageUtils.logError("FyiListLogic: failed to subscribe for FYI " +
          "since no expander row in table adapter.");
    }
  }

  public FyiSubscription getSubscription() {
    return host.subscription();
  }

  public class ListScrollListener implements AbsListView.OnScrollListener, View.OnTouchListener {

    public ListState scrollState = ListState.NORMAL;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
        int visibleItemCount, int totalItemCount) {

      // True when the last item is on screen: for example, first 10 plus 5 visible equals 15
      // total. An empty list (0 + 0 == 0) also counts as at the end.
      final boolean isLastString =
          firstVisibleItem + visibleItemCount == totalItemCount;

      // onScroll only tracks visibility. Whenever it is called, either bottom state falls back to
      // LAST_IS_VISIBLE or NORMAL.
      switch (scrollState) {
        case NORMAL:
          if (isLastString) {
            scrollState = ListState.LAST_IS_VISIBLE;
          }
          break;
        case LAST_IS_VISIBLE:
          if (!isLastString) {
            scrollState = ListState.NORMAL;
          }
          break;
        case BOTTOM:
          scrollState = isLastString ? ListState.LAST_IS_VISIBLE :
              ListState.NORMAL;
          break;
        case BOTTOM_SCROLL:
          scrollState = isLastString ? ListState.LAST_IS_VISIBLE :
              ListState.NORMAL;
          break;
        default:
          MessageUtils.logError("Unknown state in ListScrollListenerMoreLoader.");
      }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollStateChang) {

      // Loading more follows this sequence: last row visible, scrolling stops (BOTTOM), a new
      // touch scroll starts (BOTTOM_SCROLL), then scrolling goes idle, which calls loadMore and
      // resets to NORMAL. A fling from either bottom state returns to LAST_IS_VISIBLE. Since
      // onScroll resets BOTTOM_SCROLL, loadMore fires only if the idle or finger-up event arrives
      // while BOTTOM_SCROLL still holds.
      switch (scrollState) {
        case NORMAL:
          break;
        case LAST_IS_VISIBLE:
          if (scrollStateChang == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            scrollState = ListState.BOTTOM;
          }
          break;
        case BOTTOM:
          switch (scrollStateChang) {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
              scrollState = ListState.BOTTOM_SCROLL;
              break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
              break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
              scrollState = ListState.LAST_IS_VISIBLE;
              break;
          }
          break;
        case BOTTOM_SCROLL:
          switch (scrollStateChang) {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
              break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
              scrollState = ListState.NORMAL;
              loadMore();
              break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
              scrollState = ListState.LAST_IS_VISIBLE;
              break;
          }
          break;
        default:
          MessageUtils.logError("Unknown state in ListScrollListenerMoreLoader.");
      }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

      // Finger-up acts like the idle event: from LAST_IS_VISIBLE it marks BOTTOM, and from
      // BOTTOM_SCROLL it loads more and resets.
      if (event.getAction() == MotionEvent.ACTION_UP) {
        switch (scrollState) {
          case NORMAL:
            break;
          case LAST_IS_VISIBLE:
            scrollState = ListState.BOTTOM;
            break;
          case BOTTOM:
            break;
          case BOTTOM_SCROLL:
            scrollState = ListState.NORMAL;
            loadMore();
            break;
          default:
            MessageUtils.logError("Unknown state in ListScrollListenerMoreLoader.");
        }
      }
      // Returns false so the list view still receives the touch and scrolls as usual.
      return false;
    }
  }


}
