/*
 * Adapts a sorted and optionally filtered list of ListItem rows to a ListView, building row cells
 * and header cells from a ColumnLayout's display columns. Rows come from the subclass's loadRows,
 * are ordered by the SortingModel into m_sortedRows and narrowed by filterPredicate into
 * filteredRows, and getActiveRows picks the list that getCount, getItem and getView use. Each row
 * view is tagged with a list of cell holders whose first entry records the layout id and version,
 * so getView rebuilds a recycled view when the layout changes. Change notifications funnel through
 * notifyChange, which throttles updates with a Handler-based pacer while the row count is stable,
 * and a view port lets row-level notifications skip off-screen rows.
 */
package app.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.compat.AndroidResources;
import app.requests.RequestCallback;
import app.tablemodel.ListItem;
import app.sorting.SortingModel;
import app.partitioned.QuoteRowBuilder;
import app.shared.columnchooser.WebAppColumn;
import app.shared.util.AccessibilityUtils;
import app.shared.util.BaseUIUtil;
import app.shared.ui.component.PerfStatsLogger;

import control.Control;

import res.DimenRes;
import res.Drawables;
import res.ColorIds;
import res.LabelKeys;
import res.LayoutIds;
import res.ViewIds;

import text.CoreUtils;
import text.Timer2;

import utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

@SuppressWarnings("RedundantSuppression")
public abstract class BaseTableAdapter extends BaseAdapter implements TableListener {
   
   /**
    * Empties both static maps, which drops saved sorts for every layout in all adapters; a later
    * restoreSort then passes a null column and order to applySort.
    */
   public static void clearSavedSorts() {
      ms_SavedSortColumns.clear();
      ms_SavedSortAscending.clear();
   }
   
   /**
    * Perf timers shared by all adapters and touched only while PerfStatsLogger.enabled is set;
    * singleRowTimer covers the caller side of notifyRowUpdated, singleRowRunnableTimer the part
    * run on the UI thread.
    */
   public static Timer2 singleRowTimer = new Timer2();
   public static Timer2 singleRowRunnableTimer = new Timer2();
   public static int skippedRowUpdates;
   
   
   /**
    * Keyed by qualifiedSortKey (layout type name plus table id) and static, so a sort saved by one
    * adapter is restored by any adapter with the same layout and table id.
    */
   public static final Map ms_SavedSortAscending = new HashMap<>();   // save sort order per layout
   public static final Map ms_SavedSortColumns = new HashMap<>();   // save sort column per layout
   
   /**
    * Methods such as isExpandedAt and hasExpandableAt call it without checking, so
    * allocateExpandLogic is expected to return RowExpander.NONE rather than null.
    */
   public final RowExpander m_expandLogic;
   /**
    * Handler for pacing message 1; its callback runs at most one deferred update per window, and
    * only if notifyChange marked one pending while the message was queued.
    */
   public final Handler pacer;
   public final int m_layoutId; // default row layout id
   public final ActivityHost activityHost;

   public final ColumnLayout m_defaultLayout;
   public final LayoutInflater mInflater;
   /**
    * Null until a sort runs or after clearRows; getVisibleRows then falls back to an unsorted
    * loadRows result.
    */
   public List m_sortedRows; // sorted rows
   public Predicate filterPredicate;
   /**
    * Built by applyFilter; getActiveRows returns it whenever filterPredicate is set, so
    * applyFilter has to run after setFilter before the list reads rows.
    */
   public List filteredRows; // rows passing the filter
   public final SortingModel m_binder;
   public ListView m_listView;
   /**
    * Kept as fields so the same Runnable instances are posted each time; doUpdate logs while
    * globally paused, doRefresh does not.
    */
   public Runnable m_updateRunnable = () -> doUpdate();
   public Runnable m_refreshRunnable = () -> doRefresh();
   public Drawable background = null;
   /**
    * Set by notifyChange when an update arrives while the pacing message is queued, read and
    * cleared by the pacer callback.
    */
   public volatile boolean m_pendingNotify;
   /**
    * List positions last given to setViewPort, checked inclusively; -1 means no view port, and
    * row-level notifications then update the whole list.
    */
   public int viewPortStart = -1;
   public int viewPortEnd = -1;
   /**
    * Pacing delay in milliseconds; 0 makes every notifyChange post an update at once.
    */
   public long pace = 0;
   /**
    * Row count seen by the previous notifyChange; the initial -1 matches no count, so the first
    * call always updates immediately.
    */
   public int lastCount = -1;
   public long lastTime;
   public int rowsUpdated;
   
   
   public BaseTableAdapter(Activity activity, int layoutId, ColumnLayout layout) {
      this(new ActivityHost.DirectActivityHost(activity), layoutId, layout);
   }

   public BaseTableAdapter(app.activity.base.BaseActivity activity, int layoutId, ColumnLayout layout) {
      this(new ActivityHost.BaseActivityHost(activity), layoutId, layout);
   }

   /** A screen or fragment host that is not itself an Activity (app.activity.base.ActivityHost fragments). */
   public BaseTableAdapter(app.activity.base.BaseUiActivity activity, int layoutId, ColumnLayout layout) {
      this(new ActivityHost.BaseActivityHost(activity), layoutId, layout);
   }

   public BaseTableAdapter(ActivityHost activity, int layoutId, ColumnLayout layout) {
      // Handler(Callback) binds to the looper of the constructing thread, so deferred updates run
      // there. The callback does not requeue message 1, so once it fires the next notifyChange
      // updates at once and opens a new window.
      this.pacer = new Handler(msg -> {
         var pending = m_pendingNotify;
         m_pendingNotify = false;
         if (pending) {
            m_updateRunnable.run();
            if (Control.isGlobalPaused()) {
               logDebug("Table paced update executed", true);
            }
         }
         return true;
      });
      // lastTime and rowsUpdated drive the once-per-second inflation log in inflateCells, active
      // only while Control is globally paused.
      this.lastTime = System.currentTimeMillis();
      rowsUpdated = 0;
      activityHost = activity;
      m_layoutId = layoutId;
      m_defaultLayout = layout;
      Activity hostActivity = activity.activity();
      mInflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // allocateExpandLogic and createBinder are overridable and run inside this constructor,
      // before a subclass's own field initializers, so overrides must not rely on subclass fields.
      m_expandLogic = allocateExpandLogic();
      if (m_expandLogic == null) {
         MessageUtils.logWarning("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");
      }
      m_binder = createBinder(hostActivity);
      // Drawable that findRowContainer applies to every header container it finds.
      background = AppCompatResources.getDrawable(activityHost.activity(), Drawables.header_row_background);
   }
   
   
   private static void logDebug(String msg, boolean reRoute) {
      logTable(msg, reRoute);
   }
   
   private static void logTable(String msg, boolean reRoute) {
      MessageUtils.logWithFlag("BaseTableAdapter:" + msg, reRoute);
   }
   
   /**
    * Sets a header cell's width and places it: the only child is pinned to the parent's start, any
    * later cell goes END_OF the view whose id is one lower, which matches the consecutive ids
    * fillHeaderCells assigns. The cast requires the container to hand out RelativeLayout params.
    */
   private static void applyColumnWidth(ViewGroup parent, View column, int colWidth) {
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) column.getLayoutParams();
      lp.width = colWidth;
      
      // align the text of a header cell with the baseline of the default header
      if (column instanceof TextView) {
         lp.addRule(RelativeLayout.ALIGN_BASELINE, ViewIds.default_header);
         column.setPaddingRelative(
             column.getPaddingStart(),
             AndroidResources.getDimensionPixels(DimenRes.header_cell_padding_top),
             column.getPaddingEnd(),
             AndroidResources.getDimensionPixels(DimenRes.header_padding_vertical));
      }
      
      // The cell was added before this call, so a count of 1 means it is the first view in the
      // container.
      if (parent.getChildCount() == 1) {
         lp.addRule(RelativeLayout.ALIGN_PARENT_START);
      } else {
         lp.addRule(RelativeLayout.END_OF, column.getId() - 1);
      }
   }
   
   /**
    * A layout type named Quotes with key main gives Quotes_main, and an empty key gives just
    * Quotes; a missing default layout gives null, which saveSort and restoreSort treat as unknown.
    */
   private String qualifiedSortKey(String key) {
      final var defaultLayout = this.getDefaultLayout();
      if (defaultLayout == null) return null;
      String layout = defaultLayout.getType().getName();
      return CoreUtils.isNotEmpty(key) ? layout + "_" + key : layout;
   }
   
   /**
    * onBeforeUpdate lets subclasses prepare data before notifyDataSetChanged makes the ListView
    * re-query getCount and getView.
    */
   private void doUpdate() {
      onBeforeUpdate();
      notifyDataSetChanged();
      if (Control.isGlobalPaused()) {
         logTable("Update", false);
      }
   }

   /**
    * Inclusive on both ends; callers check hasViewPort or viewPortStart first because unset bounds
    * are both -1.
    */
   @SuppressWarnings("SameParameterValue")
   public final boolean isInViewPort(int position) {
      return position <= viewPortEnd && position >= viewPortStart;
   }
   
   
   private void doRefresh() {
      onBeforeUpdate();
      notifyDataSetChanged();
   }
   
   /**
    * Inflated against rowHolder so it receives that container's layout params; fillHeaderCells
    * looks up ViewIds.default_header right after, so the spacer layout has to contain that id.
    */
   private void addHeaderSpacer(ViewGroup rowHolder) {
      View spacer = mInflater.inflate(LayoutIds.header_spacer, rowHolder, false);
      rowHolder.addView(spacer);
      RelativeLayout.LayoutParams spacerParams = (RelativeLayout.LayoutParams) spacer.getLayoutParams();
      spacerParams.addRule(RelativeLayout.CENTER_VERTICAL);
      spacerParams.addRule(RelativeLayout.ALIGN_PARENT_START);
   }
   
   public RowExpander allocateExpandLogic() {
      return RowExpander.NONE;
   }
   
   
   /**
    * Getter for m_expandLogic.
    *
    * @return Expand logic for the adapter.
    */
   public RowExpander getExpandLogic() {
      return m_expandLogic;
   }
   
   /**
    * Null when expansion is unset; otherwise the expander searches the active, sorted and filtered
    * rows.
    */
   public ListItem getExpandedRow() {
      return RowExpander.isSet(m_expandLogic)
             ? m_expandLogic.getExpandedRow(
             getActiveRows())
             : null;
   }
   
   public ListItem findExpandedRow(List rows) {
      return m_expandLogic.getExpandedRow(rows);
   }
   
   public boolean isExpandedAt(int pos) {
      return m_expandLogic.expandAt(pos, getActiveRows());
   }
   
   public void setRowExpander(RequestCallback callback) {
      m_expandLogic.applyExpanderData(callback, getActiveRows(), activityHost);
   }
   
   /**
    * Ignored entirely while the static paused flag is set. When the value changes while message 1
    * is queued, it is re-sent with the new delay counted from now: switching from 1000 to 200 ms
    * half a second into a window fires 200 ms later instead of 500.
    */
   public void setPace(long pace) {
      if (paused) {
         return;
      }
      if (pace != this.pace && pacer.hasMessages(1)) {
         // reprogram on a pace change
         pacer.removeMessages(1);
         pacer.sendEmptyMessageDelayed(1, pace);
      }
      this.pace = pace;
      if (Control.isGlobalPaused()) {
         logTable("Pace set to:" + pace, false);
      }
   }
   
   /**
    * Pads the header to the usable screen width: the space left after the cells plus getExtraWidth
    * goes to one blank 10-pixel-high view after the last cell. A 1080 screen with 40 of padding
    * and cells totalling 900 gives a 140 wide filler; if the cells exceed the usable width no
    * filler is added even when getExtraWidth is positive.
    */
   public void addFillerCell(ViewGroup rowHolder, int width) {
      if (rowHolder != null) {
         int count = rowHolder.getChildCount();
         
         int screenWidth = BaseUIUtil.getScreenWidth(activityHost.activity()) - horizontalPadding(rowHolder);
         if (width <= screenWidth) {
            int extraWidth = screenWidth - width;
            
            extraWidth += getExtraWidth();
            
            if (extraWidth > 0) {
               // The count was taken before the filler is added; with a default header plus three
               // cells it is 4, so the END_OF target is base + 2, the third cell's id.
               View view = new View(rowHolder.getContext());
               rowHolder.addView(view);
               RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
               lp.width = extraWidth;
               lp.height = 10;
               // header cells are numbered from 1862861109, so this is the id of the last cell
               lp.addRule(RelativeLayout.END_OF, count + 1862861107);
            }
         }
      }
   }
   
   /**
    * Factory for the SortingModel that sorts rows and binds header sort state; it is given this
    * adapter and runs from the constructor.
    */
   public SortingModel createBinder(Context ctx) {
      return new SortingModel(ctx, this);
   }
   
   /**
    * Builds the list stored as a row view's tag: index 0 is always a LayoutVersionHolder read by
    * isLayoutOutdated, then one holder per display column, then optionally the expander holder and
    * a ChildRowsHolder. A NullPointerException yields an empty list, which isLayoutOutdated treats
    * as outdated, so that view is rebuilt on its next getView.
    */
   public final ArrayList createHolders(View row, ListItem item) {
      ColumnLayout rowLayout = getRowLayout(item);
      ArrayList holders = new ArrayList(rowLayout.getDisplayColumns().size() + 2);
      holders.add(new LayoutVersionHolder(rowLayout));
      try {
         inflateCells(row, item, rowLayout, holders);
         // if row is expandable, create expander holder
         if (item.hasExpander() && RowExpander.isSet(m_expandLogic)) {
            ColumnBase expanded = m_expandLogic.createExpanderHolder(row, item);
            if (expanded != null) {
               holders.add(expanded);
               // Child rows are attached only when extended rows are enabled and the subclass
               // returns a non-zero child layout id.
               if (QuoteRowBuilder.isExtendedRowEnabled()) {
                  int extraRowLayoutId = getChildRowLayoutId();
                  if (extraRowLayoutId != 0) {
                     ColumnBase childrenHolder = createChildRows(row, rowLayout, extraRowLayoutId);
                     if (childrenHolder != null) {
                        holders.add(childrenHolder);
                     }
                  }
               }
            }
         }
      } catch (NullPointerException e) {
         MessageUtils.logException(e);
         return new ArrayList();
      }
      return holders;
   }

   /**
    * Action columns get their own inflated view in the row_cells container; other columns bind to
    * views already in the row layout. The container is found and cleared lazily at the first
    * action column, so rows without action columns keep their layout, and if it is missing every
    * action column is skipped and gets no holder.
    */
   public void inflateCells(View row, ListItem item, ColumnLayout rowLayout, List holders) {
      List columns = rowLayout.getDisplayColumns();
      int tableWidth = getTableWidth(activityHost.activity());
      ViewGroup rowHolder = null;
      // Reusable cells are decided for the whole column list at once, by whether any web app
      // column is present.
      boolean createReusableCells = WebAppColumn.hasWebAppColumn(columns);
      int extraWidth = 0;
      for (Iterator iterator = columns.iterator(); iterator.hasNext(); ) {
         ColumnBase holder;
         Column column = (Column) iterator.next();
         if (column.hasAction()) {
            if (rowHolder == null) {
               rowHolder = (ViewGroup) row.findViewById(ViewIds.row_cells);
               if (rowHolder == null) continue;
               rowHolder.removeAllViews();
               // Spare width is taken before tableWidth loses the container padding, because
               // computeSpareWidth subtracts that padding itself.
               extraWidth = computeSpareWidth(columns, rowHolder);
               tableWidth -= horizontalPadding(rowHolder);
            }
            int actionId = column.getActionId();
            View view = mInflater.inflate(actionId, rowHolder, false);
            
            // Inflations are counted and logged with the elapsed time at most once per second.
            if (Control.isGlobalPaused()) {
               rowsUpdated++;
               long currTime = System.currentTimeMillis();
               long timeDiff = currTime - lastTime;
               if (timeDiff > 1000L) {
                  logTable("inflated " + rowsUpdated + " cells in " + timeDiff + "ms", true);
                  rowsUpdated = 0;
                  lastTime = currTime;
               }
            }
            rowHolder.addView(view);
            holder = createCellHolder(column, view, createReusableCells);
            if (holder instanceof FixedColumnCell) {
               ((FixedColumnCell)holder).setFixedLayoutWidth(tableWidth);
            }

            // same id as the first header cell
            view.setId(1862861109);
            BaseUIUtil.setDescriptionByMode(view, null, column.getLabel() + ".cell");
            // Weight is a percentage of the table width: weight 25, table 1000 and 30 spare give
            // 250 + 30 = 280; multiplying before dividing keeps integer precision.
            int colWidth = (column.getWeight() * tableWidth / 100) + extraWidth;
            view.getLayoutParams().width = colWidth;
         } else {
            // An extra view supplied by a non-action holder is stretched to the full screen width.
            holder = createCellHolder(column, row, createReusableCells);
            View additionalView = holder.getAdditionalView(row, item);
            if (additionalView != null) {
               additionalView.getLayoutParams().width = BaseUIUtil.getScreenWidth(activityHost.activity());
            }
         }
         BaseUIUtil.setWidthOfChild(row, BaseUIUtil.getScreenWidth(activityHost.activity()));
         
         // Spare width stays 0 when the row had no action columns, so listeners are only told
         // about a positive share.
         if (extraWidth > 0 && holder instanceof ExtraWidthListener) {
            ((ExtraWidthListener)holder).setExtraWidth(extraWidth);
         }
         holders.add(holder);
      }
   }
   
   /**
    * Derived adapters can override this method to create custom holders.
    */
   public ColumnBase createCellHolder(Column column, View row, boolean createReusableCell) {
      return column.createCellFor(row, createReusableCell);
   }

   /**
    * Returns null after logging when the row lacks the child rows container; createHolders then
    * adds no child holder.
    */
   public final ColumnBase createChildRows(View row, ColumnLayout rowLayout, int layoutId) {
      ViewGroup childrenContainer = (ViewGroup) row.findViewById(ViewIds.child_rows_container);
      if (childrenContainer == null) {
         MessageUtils.logError("no child_rows_container found");
         return null;
      }
      return new ChildRowsHolder(childrenContainer, rowLayout, layoutId);
   }

   // re-order rows, and re-filter them if needed
   public boolean updateRowsIfNeeded(boolean refreshColors, boolean forced) {
      // The base isPacingAllowed always allows this. Sorting precedes filtering because
      // applyFilter reads the freshly sorted rows; bumping the default layout version makes every
      // recycled row and the header rebuild on the next draw.
      boolean updated = isPacingAllowed() || forced;
      if (updated) {
         resortRows();
         applyFilter();
         if (refreshColors) {
            getDefaultLayout().incrementVersion();
         }
      }
      return updated;
   }

   /**
    * Reloads rows and sorts them with the binder's current or default sort; filteredRows is
    * untouched, so callers run applyFilter next.
    */
   public void resortRows() {
      m_sortedRows = m_binder.sortWithDefault(loadRows());
   }
   
   /**
    * Extra width added to the filler cell of the header.
    *
    * @return 0 by default.
    */
   public int getExtraWidth() {
      return 0;
   }
   
   /**
    * Subclasses return false to make updateRowsIfNeeded skip resorting unless forced.
    */
   public boolean isPacingAllowed() {
      return true;
   }
   
   /**
    * All list notifications go through the host so notifyDataSetChanged and view lookups happen on
    * the UI thread.
    */
   public void runOnUi(Runnable action) {
      activityHost.runOnUiThread(action);
   }
   
   /**
    * Without a view port the whole list is notified at once; otherwise the position is looked up
    * on the UI thread against the rows the list shows, and a missing row (index -1) triggers
    * nothing.
    */
   public void notifyRowIfVisible(ListItem item) {
      if (!hasViewPort()) {
         notifyChange();
         return;
      }
      runOnUi(new Runnable() {
         @Override
         public void run() {
            int position = getActiveRows().indexOf(item);
            if (BaseTableAdapter.this.isInViewPort(position)) {
               notifyChange();
            }
         }
      });
   }
   
   /**
    * Static, so it affects every adapter; while set, setPace keeps the old pace.
    */
   public static boolean paused;
   
   /**
    * Notifies the list. While the number of rows is unchanged and a pace is set, updates are paced.
    */
   public void notifyChange() {
      int rows;
      rows = getCount();
      // A changed row count always updates immediately. With pace 500 and a stable count, the
      // first call updates now and queues message 1; later calls within those 500 ms only set
      // m_pendingNotify, and the pacer then runs one update.
      if (rows != lastCount) {
         if (Control.isGlobalPaused()) {
            logTable("rows num changed - notify without pace (" + lastCount + "->" + rows + ")", true);
         }
         runOnUi(m_updateRunnable);
      } else {
         if (pace == 0) { // no pacing
            runOnUi(m_updateRunnable);
         } else {
            // The update runs now and the flag is cleared, so the queued message triggers another
            // update only if a call arrives before it fires.
            if (!pacer.hasMessages(1)) {
               runOnUi(m_updateRunnable);
               m_pendingNotify = false;
               pacer.sendEmptyMessageDelayed(1, pace);
               if (Control.isGlobalPaused()) {
                  logTable("Table executed pacer started", true);
               }
            } else {
               m_pendingNotify = true;
            }
         }
      }
      // Recorded on every path, so only the first call after a count change bypasses pacing.
      lastCount = rows;
   }
   
   // notifies if the row is in the view port
   public void notifyRowChanged(final int i) {
      // Without a view port the whole list is notified directly; otherwise the check runs on the
      // UI thread.
      if (viewPortStart == -1) {
         notifyChange();
      } else {
         runOnUi(new Runnable() {
            @Override
            public void run() {
               if (BaseTableAdapter.this.isInViewPort(i)) {
                  notifyChange();
               }
            }
         });
      }
   }
   
   // update visible only
   public void notifyRowsChanged(final int[] rows) {
      // One notify covers the batch: the first row inside the view port triggers it and the scan
      // stops; an empty array notifies unconditionally.
      if (viewPortStart == -1 || rows.length == 0) {
         notifyChange();
      } else {
         runOnUi(new Runnable() {
            @Override
            public void run() {
               for (int row : rows) {
                  if (BaseTableAdapter.this.isInViewPort(row)) {
                     notifyChange();
                     break;
                  }
               }
            }
         });
      }
   }
   
   /**
    * Hook run right before each notifyDataSetChanged from doUpdate and doRefresh.
    */
   public void onBeforeUpdate() {
   }
   
   // will notify only if row is currently visible
   public void notifyRowUpdated(final ListItem rowModel) {
      // Without a ListView this falls back to notifyRowIfVisible. Otherwise the row is located on
      // the UI thread and, when on screen, only its child view is rebound through getView with
      // that view as convertView; off-screen rows are counted in skippedRowUpdates while perf
      // stats are on.
      if (PerfStatsLogger.enabled) {
         singleRowTimer.start();
      }
      if (m_listView != null) {
         runOnUi(new Runnable() {
            @Override
            public void run() {
               if (PerfStatsLogger.enabled) {
                  singleRowRunnableTimer.start();
               }
               // position - first turns the adapter position into a child index: with first
               // visible 20, row 23 is child 3.
               int position = getActiveRows().indexOf(rowModel);
               if (position >= 0) {
                  int first = m_listView.getFirstVisiblePosition();
                  if (position >= first && position <= m_listView.getLastVisiblePosition()) {
                     if (useSingleRowUpdate) {
                        View cell = m_listView.getChildAt(position - first);
                        if (cell != null) {
                           // Only an untagged child takes the single-row path; a tagged one falls
                           // back to a full notifyChange with a warning.
                           if (cell.getTag(LabelKeys.listview_position) == null) {
                              getView(position, cell, m_listView);
                           } else {
                              // looks like we miss table adapter refresh, update whole table
                              MessageUtils.logWarning("list-adapter not in sync, notifySingleRow ignored");
                              BaseTableAdapter.this.notifyChange();
                           }
                        }
                     } else {
                        BaseTableAdapter.this.notifyChange();
                     }
                  } else if (PerfStatsLogger.enabled) skippedRowUpdates++;
               } else {
                  // A row missing from the active rows goes through notifyRowIfVisible, which
                  // looks it up again.
                  BaseTableAdapter.this.notifyRowIfVisible(rowModel);
               }
               if (PerfStatsLogger.enabled) {
                  singleRowRunnableTimer.stop();
               }
            }
         });
      } else {
         notifyRowIfVisible(rowModel);
      }
      if (PerfStatsLogger.enabled) {
         singleRowTimer.stop();
      }
   }
   
   // Called on an UI thread
   public boolean filterAndNotify() {
      // Returns whether the filtered row count changed; the list is notified either way.
      boolean needsUpdate = applyFilter();
      notifyChange();
      return needsUpdate;
   }
   
   // Called on an UI thread
   public void refreshAndNotify() {
      // Forced, so rows are resorted and refiltered even when pacing is disallowed, and the
      // version bump rebuilds every row.
      updateRowsIfNeeded(true, true);
      notifyChange();
   }
   
   /**
    * Searches the host's whole view hierarchy, not a single row.
    */
   public View findCellView(int viewId) {
      return activityHost.findViewById(viewId);
   }
   
   /**
    * getVisibleRows reloads unsorted rows until the next sort; filteredRows keeps its content.
    */
   public void clearRows() {
      m_sortedRows = null;
   }
   
   /**
    * Advances only the first display column with multiple values to its next value, then rebuilds
    * the header.
    */
   public void clearSortedColumn() {
      for (Column column : (List<Column>) m_defaultLayout.getDisplayColumns()) {
         if (column.hasMultipleValues()) {
            column.selectNext();
            onRefresh();
            break;
         }
      }
   }
   
   /**
    * Compares the LayoutVersionHolder at index 0 of the view's tag with the row's current layout:
    * a different id or version, or a missing or empty tag, means outdated.
    */
   public final boolean isLayoutOutdated(ListItem row, View view) {
      ArrayList holders = (ArrayList) view.getTag();
      if (holders == null || holders.isEmpty()) return true;
      final LayoutVersionHolder lvh = (LayoutVersionHolder) holders.get(0);
      final ColumnLayout layout = getRowLayout(row);
      final String id = layout.getId();
      final String holderId = LayoutVersionHolder.layoutIdOf(lvh);
      if (!CoreUtils.stringsEqual(id, holderId)) {
         logTable("layoutVerNotMatched: layout are different: rowLayout=" + id + "; " +
                  "LayoutVersionHolder=" + lvh, true);
         return true;
      } else {
         int ver1 = layout.getVersion();
         int ver2 = LayoutVersionHolder.layoutVersionOf(lvh);
         if (ver1 == ver2) return false;
         logTable("layoutVerNotMatched: same layout but different versions " +
                  "rowLayout.version=" + ver1 + "; " +
                  "LayoutVersionHolder=" + lvh, true);
         return true;
      }
   }
   
   /**
    * Always false here, so a recycled view is never re-inflated; subclasses override it to force a
    * fresh inflation for a different row type.
    */
   @SuppressWarnings("SameParameterValue")
   public boolean isRowTypeChanged(ListItem row, View view) {
      return false;
   }
   
   // binds every holder to the row; accessory views are set up like a header row
   public void bindChildHolders(View row, ListItem rowModel, ArrayList holders, int pos) {
      // Holders are updated in tag order; each accessory view goes through setupRowView, which
      // returns early when its container already matches the default layout version.
      int size = holders.size();
      for (int i = 0; i < size; i++) {
         ColumnBase holder = (ColumnBase) holders.get(i);
         holder.updateCell(pos, rowModel);
         View additionalView = holder.getAccessoryView(row, rowModel);
         if (additionalView != null) {
            setupRowView(additionalView, rowModel);
         }
      }
   }
   
   /**
    * Called with the selected-background view each time getView shows a selected row.
    */
   public void onRowViewCreated(View view) {
   }
   
   @Override
   public int getCount() {
      return getActiveRows().size();
   }

   @Override
   public ListItem getItem(int position) {
      return (ListItem) getActiveRows().get(position);
   }
   
   @Override
   public long getItemId(int position) {
      return position;
   }
   
   /**
    * getRowViewType is 0 for every row here; BaseAdapter's getViewTypeCount returns 1, so a
    * subclass using other types has to raise that as well.
    */
   @Override
   public int getItemViewType(int position) {
      ListItem row = getItem(position);
      return getRowViewType(row);
   }
   
   public int getRowViewType(ListItem item) {
      return 0;
   }
   
   /**
    * No convertView inflates a fresh row; an outdated layout with an unchanged row type keeps the
    * view, clears row_cells and recreates holders; otherwise the tagged holders are rebound as
    * they are. Selection backgrounds, the expanded indicator and all holders are then updated for
    * this row.
    */
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      ListItem row = getItem(position);
      boolean layoutOutdated = convertView != null && isLayoutOutdated(row, convertView);
      boolean rowTypeChanged = convertView != null && isRowTypeChanged(row, convertView);
      ArrayList holders = (convertView == null) ? null : (ArrayList) convertView.getTag();
      
      View v = convertView;
      ArrayList currentCellHolders = holders;
      try {
         if (v == null || layoutOutdated || rowTypeChanged) {
            if (layoutOutdated && !rowTypeChanged) {
               ViewGroup rowHolder = (ViewGroup) v.findViewById(ViewIds.row_cells);
               if (rowHolder != null) {
                  rowHolder.removeAllViews();
               }
            } else {
               v = mInflater.inflate(getRowLayoutId(row), parent, false);
            }
            currentCellHolders = createHolders(v, row);
            v.setTag(currentCellHolders);
            if (Control.isGlobalPaused()) {
               logTable("Table row inflated", true);
            }
         } // else reuse previous holders and bind them to the new row.
         
         // Selected rows hide the default background and show the selected one; both views are
         // optional in the row layout.
         boolean selected = isRowSelected(row);
         View rowListItem = v.findViewById(ViewIds.row_default_background);
         if (rowListItem != null) {
            rowListItem.setVisibility(selected ? View.GONE : View.VISIBLE);
         }
         View rowBackground = v.findViewById(ViewIds.row_selected_background);
         if (rowBackground != null) {
            if (selected) {
               rowBackground.setVisibility(View.VISIBLE);
               onRowViewCreated(rowBackground);
            } else {
               rowBackground.setVisibility(View.GONE);
            }
         }
         // The expanded indicator follows the row's highlight flag, only when an expander is set.
         if (RowExpander.isSet(m_expandLogic)) {
            updateSelectionVisibility(row, v);
         }
         bindChildHolders(v, row, currentCellHolders, position);
         return v;
      } catch (NullPointerException e) {
         MessageUtils.logError("bz80887 error: position=" + position + "; row=" + row);
         MessageUtils.logError(" layoutVerNotMatched=" + layoutOutdated + "; rowTypeNotMatched=" + rowTypeChanged + "; convertView=" + convertView);
         if (convertView != null && holders != null) {
            MessageUtils.logError(" inHolders=" + holders);
            MessageUtils.logError(" rowLayout=" + getRowLayout(row));
            MessageUtils.logError(" holders=" + (ArrayList) convertView.getTag());
         }
         throw e;
      }
   }
   
   public void updateSelectionVisibility(ListItem row, View v) {
      View view = v.findViewById(ViewIds.expanded_indicator);
      if (view != null) {
         view.setVisibility(row.isHighlighted() ? View.VISIBLE : View.GONE);
      }
   }
   
   /**
    * A null view makes findRowContainer search the host for the header row.
    */
   public void setupHeader(View view) {
      setupRowView(view, null);
   }
   
   @Override
   public void onRefresh() {
      setupHeader(null);
   }
   
   /**
    * Skipped when the container's tag already holds the default layout's current version; only the
    * version is compared, not the id. Otherwise the tag is replaced, a hidden header is collapsed
    * to zero height, and cells are rebuilt: for a null row, non-action header widths use the full
    * screen width; for a row, its own layout supplies the cells.
    */
   public void setupRowView(View view, ListItem row) {
      View rowHolder = findRowContainer(view);
      
      if (rowHolder != null) {
         LayoutVersionHolder lvh = (LayoutVersionHolder) rowHolder.getTag();
         if (lvh != null && LayoutVersionHolder.layoutVersionOf(lvh) == m_defaultLayout.getVersion()) {
            return;
         }
         lvh = new LayoutVersionHolder(m_defaultLayout);
         rowHolder.setTag(lvh);
         if (!isHeaderVisible()) {
            ViewGroup.LayoutParams lp = rowHolder.getLayoutParams();
            lp.height = 0;
            rowHolder.setLayoutParams(lp);
         }
      }
      ColumnLayout layout = null;
      if (row == null) {   // 'header' cells
         int screenWidth = BaseUIUtil.getScreenWidth(activityHost.activity());
         applyColumnWidths(screenWidth);
      } else {
         layout = getRowLayout(row);
      }
      fillHeaderCells(view, layout);
   }
   
   /**
    * Derived adapter could override this method for custom layout.
    */
   public ColumnLayout getRowLayout(ListItem row) {
      return m_defaultLayout;
   }
   
   /**
    * Only stores the predicate; filteredRows is stale until applyFilter runs.
    */
   public void setFilter(Predicate filter) {
      this.filterPredicate = filter;
   }
   
   /**
    * Derived adapter could override this method for showing additional views.
    *
    * @return 0 by default.
    */
   public int getChildRowLayoutId() {
      return 0;
   }
   
   /**
    * When false, setupRowView gives the header container zero height but still builds its cells.
    */
   public boolean isHeaderVisible() {
      return true;
   }
   
   /**
    * The container is cleared once, the default header (or an inflated spacer holding one) stays
    * as first child, and each action column's header cell gets a consecutive id from the base so
    * applyColumnWidth can chain them; the filler cell then takes what is left of the screen.
    * Returns early when the table width is not positive.
    */
   public final void fillHeaderCells(View view, ColumnLayout layout) {
      int tableWidth = getTableWidth(activityHost.activity());
      if (tableWidth <= 0) return;
      if (layout == null) layout = m_defaultLayout;
      List columns = layout.getDisplayColumns();
      final var padding = AndroidResources.getDimensionPixels(DimenRes.header_padding_vertical);

      Map defaultActionMap = new HashMap<>();
      ViewGroup hdrCells = null;
      View defaultHeader = null;
      int headerWidth = 0;
      int index = 0;
      int extraWidth = 0;
      for (Iterator iterator = columns.iterator(); iterator.hasNext(); ) {
         Column column = (Column) iterator.next();
         if (column.hasAction()) {
            if (hdrCells == null) {
               hdrCells = findRowContainer(view);
               hdrCells.setPaddingRelative(
                   hdrCells.getPaddingStart(),
                   0, 
                   hdrCells.getPaddingEnd(),
                   0
               );
               defaultHeader = hdrCells.findViewById(ViewIds.default_header);
               hdrCells.removeAllViews();
               extraWidth = computeSpareWidth(columns, hdrCells);
               tableWidth -= horizontalPadding(hdrCells);
               if (defaultHeader != null) {
                  hdrCells.addView(defaultHeader);
                  defaultHeader.setPaddingRelative(
                      defaultHeader.getPaddingStart(),
                      padding, 
                      defaultHeader.getPaddingEnd(),
                      padding
                  );
               }
            }
            // Only when the container held no default header: a spacer providing one is added
            // before the first cell.
            if (defaultHeader == null && index == 0) {
               addHeaderSpacer(hdrCells);
               defaultHeader = hdrCells.findViewById(ViewIds.default_header);
               defaultHeader.setPaddingRelative(
                   defaultHeader.getPaddingStart(),
                   padding,
                   defaultHeader.getPaddingEnd(),
                   padding
               );
            }
            View cell = createHeaderCell(column);
            TextView tv = cell.findViewById(column.getDefaultActionId());
            if (tv != null) {
               defaultActionMap.put(column, tv);
            }
            // header cells are numbered from 1862861109
            int id = 1862861109 + index;
            cell.setId(id);
            hdrCells.addView(cell);
            // Unlike row cells, header widths add the column's span: weight 20, table 1000, spare
            // 30 and span 8 give 238.
            int colWidth = (column.getWeight() * tableWidth / 100) + extraWidth + column.getSpan();
            headerWidth += colWidth;
            applyColumnWidth(hdrCells, cell, colWidth);
            column.bindHeader(tv);
            index++;
         }
      }
      // must add extra cell to fill extra space if headerWidth is less than parent width
      addFillerCell(hdrCells, headerWidth);
      // For trading layouts, header text sizes are adjusted across all cells whose default action
      // TextView was found.
      if (getDefaultLayout().isTradingLayout()) {
         BaseFixedColumnTableRowAdapter.adjustHeaderTextSizes(defaultActionMap, activityHost);
      }
   }
   
   /**
    * Source of all rows; called on every resort and whenever m_sortedRows is null.
    */
   public abstract List loadRows();
   
   public List getDefaultColumns() {
      return m_defaultLayout.getDisplayColumns();
   }
   
   public final List getVisibleRows() {
      return m_sortedRows == null ? loadRows() : m_sortedRows;
   }
   
   /**
    * Returns filteredRows whenever a predicate is set, even before applyFilter has built it.
    */
   public List getActiveRows() {
      return filterPredicate != null ? filteredRows : getVisibleRows();
   }
   
   public List getFilteredRows() {
      return filteredRows;
   }
   
   /**
    * The rows are not stored; they only reset expansion state, and the list is notified only when
    * an expander is set.
    */
   public void setRows(List rows) {
      if (RowExpander.isSet(m_expandLogic)) {
         m_expandLogic.resetExpansion(rows);
         notifyDataSetChanged();
      }
   }
   
   /**
    * Finds header_row inside the view or, for a null view, in the host; each call reapplies the
    * header background, and null comes back when nothing is found.
    */
   public final ViewGroup findRowContainer(View view) {
      ViewGroup color = (ViewGroup) (view == null ? findCellView(ViewIds.header_row) : view.findViewById(ViewIds.header_row));
      if (color != null) {
         color.setBackground(background);
      }
      return color;
   }
   
   public void setListView(ListView listView) {
      m_listView = listView;
   }
   
   public Activity activity() {
      return activityHost.activity();
   }
   
   /**
    * Without a default layout the qualified key is null, so an error is logged and nothing is
    * saved.
    */
   public void saveSort(String tableId, String key, Boolean order) {
      final String id = qualifiedSortKey(tableId);
      if (CoreUtils.isEmpty(id)) {
         MessageUtils.logError("Failed to save sorting since layout is unknown.");
         return;
      }
      ms_SavedSortColumns.put(id, key);
      ms_SavedSortAscending.put(id, order);
   }
   
   /**
    * The binder's sort is always updated, but rows are resorted and refiltered only for a non-null
    * key, so restoring an unsaved sort keeps the current order.
    */
   public void applySort(String key, Boolean order) {
      final var column = m_defaultLayout.findColumnById(key);
      m_binder.setSort(column, order, false);
      if (key != null) {
         List rows = loadRows();
         m_sortedRows = m_binder.sort(rows);
         applyFilter();
      }
   }
   
   public void restoreSort(String tableId) {
      final var id = qualifiedSortKey(tableId);
      if (CoreUtils.isEmpty(id)) return;
      applySort((String) ms_SavedSortColumns.get(id), (Boolean) ms_SavedSortAscending.get(id));
   }
   
   // Called on an UI thread
   public boolean applyFilter() {
      // Rebuilds filteredRows in visible order and reports a count change: 10 rows before and 7
      // after returns true, a different set of the same size returns false, and the first run
      // returns true. Without a predicate nothing changes and false is returned.
      if (filterPredicate != null) {
         List visibleRows = new ArrayList();
         for (ListItem r : (List<ListItem>) getVisibleRows()) {
            if (filterPredicate.test(r)) {
               visibleRows.add(r);
            }
         }
         
         boolean filteredSizeChanged = filteredRows == null || filteredRows.size() != visibleRows.size();
         filteredRows = visibleRows;
         return filteredSizeChanged;
      }
      return false;
   }
   
   
   @Override
   public boolean isRowSelected(ListItem row) {
      return row.isSelected();
   }
   
   public void onRowClicked(ListItem row) {
   }
   
   public boolean hasExpandableAt(int pos) {
      return m_expandLogic.expandAt(pos, getActiveRows());
   }
   
   /**
    * Runs on the UI thread; the expander expands the active row matching the key and row id.
    */
   public void updateCellValue(final String mktDepthId, final int rowId) {
      runOnUi(new Runnable() {
         @Override
         public void run() {
            m_expandLogic.expandByKey(getActiveRows(), mktDepthId, rowId);
         }
      });
   }
   
   /**
    * Inflated without a parent, so the view gets layout params only when fillHeaderCells adds it.
    * The default action TextView is bound to the sort model and given button accessibility; a
    * layout lacking it is logged and returned unbound.
    */
   public View createHeaderCell(Column column) {
      final int layoutId = column.getDefaultIndex();
      View v = mInflater.inflate(layoutId, null, false);
      final TextView headerCell = v.findViewById(column.getDefaultActionId());
      if (headerCell == null) {
         MessageUtils.logError("no headerCell for column " + column.getLabel() + " found");
      } else {
         m_binder.bindHeader(headerCell, column);
         AccessibilityUtils.postButtonDelegate(headerCell);
      }
      
      return v;
   }
   
   public static int horizontalPadding(ViewGroup v) {
      return v.getPaddingRight() + v.getPaddingLeft();
   }
   
   // returns index
   public int indexOfRow(ItemFilter filter) {
      // First active-row index accepted by the filter, or -1.
      List list = getActiveRows();
      for (int i = 0; i < list.size(); ++i) {
         if (filter.accept((ListItem) list.get(i))) {
            return i;
         }
      }
      
      return -1;
   }
   
   public ColumnLayout getDefaultLayout() {
      return m_defaultLayout;
   }
   
   /**
    * Derived adapter could override this method for custom layout.
    *
    * @return m_layoutId by default.
    */
   public int getRowLayoutId(ListItem item) {
      return m_layoutId;
   }
   
   /**
    * End is low + count and checked inclusively, so setViewPort(10, 5) covers positions 10 through
    * 15.
    */
   public void setViewPort(int low, int count) {
      this.viewPortStart = low;
      this.viewPortEnd = low + count;
      if (Control.isGlobalPaused()) {
         logTable("View port set:" + this.viewPortStart + "-" + viewPortEnd, false);
      }
   }
   
   public boolean hasViewPort() {
      return viewPortStart != -1;
   }
   
   /**
    * Any column action forces a resort, refilter and version bump, then a notify, and always
    * reports handled.
    */
   @Override
   public boolean onItemAction(Column column, Boolean mode, boolean sort, boolean refreshAll)  {
      refreshAndNotify();
      return true;
   }
   
   /**
    * Must be called on the UI thread, as checkUiThread requires; the refresh is still routed
    * through runOnUi.
    */
   public void refreshTable() {
      BaseUIUtil.checkUiThread();
      runOnUi(m_refreshRunnable);
   }
   
   /**
    * Sets text and width on header views of non-action columns, found by header id in the host. A
    * ColumnSpan column absorbs the widths of the next span - 1 plain columns, which become 0:
    * table 1000, a span-3 column of weight 20, then weights 10 and 15 give 200 + 100 + 150 = 450.
    * Multi-value or FixedColumnTextView headers only get a minimum width when enforced.
    */
   public void applyColumnWidths(int tableWidth) {
      if (tableWidth <= 0) return;
      // reset width of every column
      ViewGroup.LayoutParams prevHeaderLP = null;
      int prevHeaderLPUsedSpan = 0;
      List columns = m_defaultLayout.getDisplayColumns();
      for (Object defaultColumn : columns) {
         Column column = (Column) defaultColumn;
         if (!column.hasAction()) {
            int headerId = column.getHeaderId();
            if (headerId < 0) continue; // column has no header
            String currentValue = column.getCurrentValue();
            final TextView textView = (TextView) findCellView(headerId);
            if (textView == null) {
               logTable("unable to find header for " + currentValue, false);
               continue;
            }
            textView.setText(currentValue.toUpperCase());
            
            if (!column.hasMultipleValues() && !(textView instanceof FixedColumnTextView)) {
               ViewGroup.LayoutParams params = textView.getLayoutParams();
               int colWidth = column.getWeight() * tableWidth / 100;
               if (prevHeaderLP != null && prevHeaderLPUsedSpan > 0) {
                  // the previous header spans this column: it takes this column's width
                  params.width = 0;
                  prevHeaderLP.width = prevHeaderLP.width + colWidth;
                  prevHeaderLPUsedSpan--;
                  if (prevHeaderLPUsedSpan < 1) {
                     prevHeaderLP = null;
                  }
               } else {
                  params.width = colWidth;
                  
                  if (column instanceof Column.ColumnSpan) {
                     int span = ((Column.ColumnSpan) column).span() - 1;
                     prevHeaderLP = params;
                     prevHeaderLPUsedSpan = span;
                  }
               }
            } else if (column.isMinWidthEnforced()) {
               textView.setMinimumWidth(column.getWeight() * tableWidth / 100);
            }
            
            textView.setGravity(column.getGravity());
         }
      }
   }
   
   /**
    * Base width that column weights are percentages of; computeSpareWidth shares any wider screen
    * width among the action columns.
    */
   public int getTableWidth(Context context) {
      return BaseUIUtil.getMinScreenDimension(context);
   }
   
   public SortingModel getBinder() {
      return m_binder;
   }
   
   /**
    * Returns each action column's share of unused screen width. Both widths lose the container
    * padding, and the table width also loses every display column's span. Table 1000, screen 1200,
    * no padding or spans, weights 40 and 60: 1000 used, so each gets 100; 0 when no action column
    * exists or the screen is not wider.
    */
   public int computeSpareWidth(List columns, ViewGroup rowHolder) {
      int extraWidth = 0;
      int paddings = horizontalPadding(rowHolder);
      int tableWidth = getTableWidth(activityHost.activity()) - paddings;
      int screenWidth = BaseUIUtil.getScreenWidth(activityHost.activity()) - paddings;
      for (Iterator iterator = columns.iterator(); iterator.hasNext(); ) {
         Column column = (Column) iterator.next();
         tableWidth -= column.getSpan();
      }
      
      int totalWidth = 0;
      int displayedColumns = 0;
      for (Iterator iterator = columns.iterator(); iterator.hasNext(); ) {
         Column column = (Column) iterator.next();
         if (column.hasAction()) {
            totalWidth += column.getWeight() * tableWidth / 100;
            displayedColumns++;
         }
      }
      if (displayedColumns > 0 && screenWidth > totalWidth) {
         extraWidth = (screenWidth - totalWidth) / displayedColumns;
      }
      return extraWidth;
   }
   
   /**
    * Static switch for notifyRowUpdated: true rebinds one visible row, false notifies the whole
    * list.
    */
   public static boolean useSingleRowUpdate = true;
   
   
   // supported there are no length changes (no columns +/-)
   public class ChildRowsHolder extends ColumnBase {
      public final ColumnLayout rowLayout;
      public final View containerView;
      public final ViewGroup childContainer;
      public final List childRows = new ArrayList();
      
      
      /**
       * Inflating attached to parentView makes inflate return parentView itself, so containerView
       * is the cleared container whose visibility rebuildChildren toggles.
       */
      public ChildRowsHolder(ViewGroup parentView, ColumnLayout rowLayout,
                      int layoutId) {
         super(null);
         this.rowLayout = rowLayout;
         parentView.removeAllViews();
         containerView = mInflater.inflate(layoutId, parentView,
                                           true);
         childContainer = (ViewGroup) containerView.
            findViewById(ViewIds.child_rows);
      }
      
      @Override
      public void updateValue(ListItem rowModel) {
         // Unhighlighted rows leave previous children in place. Children are rebuilt only when
         // their count differs from the held holders or the container's views; each child is then
         // updated by index.
         if (!rowModel.isHighlighted()) {
            return;
         }
         List children = rowModel.getChildren();
         int size = children.size();
         if (size == childRows.size()
             && childRows.size() == childContainer.getChildCount()) {
            // do not modify children, re-use existing
         } else {
            rebuildChildren(children);
         }
         for (int i = 0; i < size; i++) {
            ListItem row = (ListItem) children.get(i);
            ((ChildRowHolder) childRows.get(i)).updateCell(i, row);
         }
      }
      
      /**
       * One ChildRowHolder per row using the row's own layout id; an empty list hides the whole
       * container.
       */
      public final void rebuildChildren(List rows) {
         childRows.clear();
         childContainer.removeAllViews();
         if (!rows.isEmpty()) {
            for (Iterator it = rows.iterator(); it.hasNext(); ) {
               ListItem row = (ListItem) it.next();
               int layoutId = getRowLayoutId(row);
               View rowView = mInflater.inflate(layoutId, childContainer, false);
               childContainer.addView(rowView);
               ChildRowHolder holder = new ChildRowHolder(rowView, row);
               childRows.add(holder);
            }
            containerView.setVisibility(View.VISIBLE);
         } else {
            containerView.setVisibility(View.GONE);
         }
      }
      
      
      public class ChildRowHolder extends ColumnBase {
         public final ListItem row;
         public final int backgroundColor;
         public final List cells = new ArrayList();
         
         
         /**
          * Cells are built by the outer inflateCells with the parent row's layout, so child rows
          * share its columns; a click paints the theme's clicked colour and reports the child to
          * onRowClicked.
          */
         public ChildRowHolder(View rowView, ListItem row) {
            super(rowView);
            this.row = row;
            backgroundColor = BaseUIUtil.getViewThemeColor(rowView, ColorIds.child_row_clicked_color);
            inflateCells(rowView, row, rowLayout, cells);
            rowView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  v.setBackgroundColor(backgroundColor);
                  onRowClicked(row);
               }
            });
         }
         
         @Override
         public void updateValue(ListItem rowModel) {
         }
         
         /**
          * Updates each cell directly with the child's index and model.
          */
         @Override
         public void updateCell(int i, ListItem model) {
            for (Iterator it = cells.iterator(); it.hasNext(); ) {
               ColumnBase holder = (ColumnBase) it.next();
               holder.updateCell(i, model);
            }
         }
      }
   }
   
   
   /**
    * Snapshot of a layout's id and version at creation; later bumps on the layout leave it
    * unchanged, which is how isLayoutOutdated and setupRowView detect stale views.
    */
   public static class LayoutVersionHolder extends ColumnBase {
      public final String layoutId;
      public final int layoutVersion;
      
      public LayoutVersionHolder(ColumnLayout layout) {
         super(null);
         layoutId = layout.getId();
         layoutVersion = layout.getVersion();
      }
      
      @Override
      public void updateValue(ListItem rowModel) {
      }
      
      public final String getLayoutId() {
         return layoutId;
      }
      
      public final int getLayoutVersion() {
         return layoutVersion;
      }
      
      public static String layoutIdOf(LayoutVersionHolder instance) { return instance.getLayoutId(); }
      public static int layoutVersionOf(LayoutVersionHolder instance) { return instance.getLayoutVersion(); }
      
      @Override
      public String toString() {
         return "LayoutVersionHolder{" +
                "layoutId='" + layoutId + '\'' +
                ", version=" + layoutVersion +
                '}';
      }
   }
}
