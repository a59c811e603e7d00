/*
 * Drives a RecyclerView table whose rows are split into a fixed part and a scrollable part, with a
 * header row at position 0 and an optional footer. Header and body cells get widths from each
 * column's weight as a percent of the smaller screen dimension minus extraWidth, plus an optional
 * share of spare screen width. Data changes funnel through scheduleUpdate, which flushes at once
 * or throttles through pacerHandler, using message 1 as the open-window marker and
 * pacedUpdatePending for skipped updates. Rows are shown from sortedRows when set, else from rows.
 * Sort choices are kept in static maps keyed by table type and layout id, so they are shared by
 * every adapter instance.
 */
package app.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import text.CoreUtils;
import text.Timer2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import app.requests.RequestCallback;
import app.tablemodel.ListItem;
import app.sorting.SortingModel;
import app.compat.AndroidResources;
import app.shared.columnchooser.WebAppColumn;
import app.shared.ui.component.PerfStatsLogger;
import app.shared.util.AccessibilityUtils;
import app.shared.util.BaseUIUtil;

import control.Control;

import fix.tag.FieldTags;

import res.DimenRes;
import res.LayoutIds;
import res.ViewIds;

import utils.MessageUtils;
import utils.WorkerThreadBase;

abstract public class BaseFixedColumnTableRowAdapter extends RecyclerView.Adapter implements TableListener {
	/**
	 * Header cells get ids VIEW_ID_BASE plus their column index, and applyCellLayout anchors each
	 * cell after the id one lower, so the ids must stay consecutive in column order.
	 */
	public static int VIEW_ID_BASE = 1862861109;
	public static long DEFAULT_PACE = 400L;    /* 2.5 times per second */
	/**
	 * redrawRow compares pacePeriod to this exact value; only then are single-row redraws folded
	 * into the paced full refresh.
	 */
	public static long MAX_PACE = 5000L;
	public static int inflateCount = 0;
	public static int layoutPassCount = 0;
	/**
	 * Static, so a saved sort outlives the adapter; keys come from getScopedSortKey and values are
	 * sort keys, paired with savedSortAscending under the same key.
	 */
	public static final Map savedSortKeys = new HashMap();
	public static final Map savedSortAscending = new HashMap();
	/**
	 * Shared by every adapter; redrawRow starts updateTimer and stops notifyTimer only when
	 * PerfStatsLogger.enabled, and resetTimers resets both.
	 */
	public static Timer2 updateTimer = new Timer2();
	public static Timer2 notifyTimer = new Timer2();
	public final ColumnLayout tableModel;
	public final ActivityHost host;
	public final int rowLayoutId;
	public final int footerLayoutId;
	public final SortingModel sortModel;
	public final RowExpander expandLogic;
	public final int spacerLayoutId;
	/**
	 * Backing row list; its size drives getItemCount and the row-count check in scheduleUpdate.
	 */
	public final List rows;
	public OnRowClickListener rowClickListener;
	public final View.OnClickListener cellClickListener;
	/**
	 * Read and cleared in one step by consumeRefreshFlag.
	 */
	public boolean pendingRefresh;
	/**
	 * Set when an update arrives while a pacing window is open and consumed by the pacerHandler
	 * callback; volatile makes writes from other threads visible to the handler thread.
	 */
	public volatile boolean pacedUpdatePending;
	/**
	 * Refreshes only; flushRunnable also runs every registered flush runnable after the refresh.
	 */
	public final Runnable updateRunnable = () -> { refreshRows(); };
	public final Runnable flushRunnable = () -> { runUpdateAndFlush(); };
	public final List flushRunnables = new ArrayList();
	/**
	 * Zero disables pacing, so scheduleUpdate flushes on every call.
	 */
	public long pacePeriod = 0;
	/**
	 * Null means unsorted and getDisplayRows falls back to rows; set by resortRows and
	 * restoreSortState, cleared by clearSortAndNotify.
	 */
	public List sortedRows;
	public final LayoutInflater inflater;
	/**
	 * Starts at -1, which no list size can equal, so the first scheduleUpdate always takes the
	 * unpaced flush path.
	 */
	public int lastRowCount = -1;
	public boolean initialized;
	/**
	 * Built without an explicit Looper, so it runs on the constructing thread's looper; a pending
	 * message 1 is the only sign that a pacing window is open.
	 */
	public final Handler pacerHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg)
		{
			boolean needRefresh = pacedUpdatePending; /* update requested while the pacer was running */
			pacedUpdatePending = false;
			// When the window ends, updates that arrived inside it collapse into one refresh plus
			// flush; with a 400 ms pace and three updates, the first ran at once and the other two
			// produce a single flush at 400 ms. No new message is posted, so the next update opens
			// a new window.
			if (needRefresh)
			{
				flushRunnable.run();
				if (Control.isGlobalPaused())
				{
					logMessage("Table paced update executed", true);
				}
			}
			return true;
		}
	});
	/**
	 * Inflation logging state, touched only while Control.isGlobalPaused() is true.
	 */
	public long lastInflateLogTime = System.currentTimeMillis();
	public int inflateCount2 = 0;
	/**
	 * Computed once during field initialization, before the constructor body and before subclass
	 * fields are assigned, so getLeadingWidth and getIndicatorWidth overrides must not rely on
	 * subclass state; later changes are not picked up.
	 */
	public int extraWidth = computeExtraWidth();

	/**
	 * Stable ids are turned on here, before any observer can register; expandLogic and sortModel
	 * come from overridable factory calls that run during construction.
	 */
	public BaseFixedColumnTableRowAdapter(final ActivityHost host,
			int rowLayoutId,
			int footerLayoutId, int spacerLayoutId, final ColumnLayout tableModel)
	{
		setHasStableIds(true);
		initialized = true;
		this.rows = new ArrayList(12);
		this.host = host;
		this.rowLayoutId = rowLayoutId;
		this.footerLayoutId = footerLayoutId;
		this.spacerLayoutId = spacerLayoutId;
		this.tableModel = tableModel;
		final Activity activity = host.activity();
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.expandLogic = createExpandLogic();
		// A null expander only logs a warning; methods such as isExpandableAt, expandAt and
		// applyFilter call it without the RowExpander.isSet guard used elsewhere.
		if (expandLogic == null) MessageUtils.logWarning("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");

		this.sortModel = createSortModel(activity);

		this.cellClickListener = v -> onHeaderClick(v);
	}

	private static void logMessage(String message, boolean withPause)
	{
		MessageUtils.logWithFlag("BaseFixedColumnTableRowAdapter:" + message, withPause);
	}

	/**
	 * Evens out header text sizes: each header's best-fit size is computed, and if they differ,
	 * every header gets a maximum of 1.15 times the count-weighted average, capped at the largest
	 * fit, with the average as minimum. Nothing changes for an empty or one-entry map, a null
	 * context, or when all headers fit at the same size.
	 */
	public static void adjustHeaderTextSizes(Map headerViews, ActivityHost host) {
		Context context = host.activity();
		if (CoreUtils.isEmptyMap(headerViews) || headerViews.size() == 1 || context == null) return;
		TypedValue minValue = new TypedValue();
		context.getResources().getValue(DimenRes.headerMinTextSize, minValue, true);
		double minSize = minValue.getFloat();
		float highFontSize = 0;
		Map fontSizesMap = new HashMap();
		for (TextView headerView : (Collection<TextView>) headerViews.values()) {
			// Building an EXACTLY spec and reading its size back yields the layout width; padding
			// is then removed so the fit uses the text area only.
			int measuredWidth = View.MeasureSpec.getSize(View.MeasureSpec.makeMeasureSpec(headerView.getLayoutParams().width, View.MeasureSpec.EXACTLY));
			measuredWidth -= headerView.getPaddingLeft() + headerView.getPaddingRight();
			float size = BaseUIUtil.fitTextSize(headerView, headerView.getText(), measuredWidth, (float) minSize, 1);
			if (highFontSize == 0 || size > highFontSize) highFontSize = size;
			// Counts how many headers fitted at each size, so the average below is weighted by
			// those counts.
			Integer num = (Integer) fontSizesMap.get(size);
			if (num == null) {
				fontSizesMap.put(size, 1);
			} else {
				fontSizesMap.put(size, num + 1);
			}
		}
		if (fontSizesMap.size() == 1) {
			//only one size so don't change anything
			return;
		}

		double sum = 0;
		for (float size : (Set<Float>) fontSizesMap.keySet()) {
			sum += size * (Integer) fontSizesMap.get(size);
		}

		// Example: fits of 30, 30 and 40 px give an average of 33.33 and a new maximum of
		// min(38.33, 40) = 38.33 px.
		double avgFontSize = sum / headerViews.size();
		float newFontSize = Math.min((float) (avgFontSize * 1.15), highFontSize);

		//MIN and MAX sizes are in SP, must set to NONE density since we are setting new density ourselves
		float minTextSizeDip = (float) (avgFontSize / BaseUIUtil.getDensity());
		float maxTextSizeDp = newFontSize / BaseUIUtil.getDensity();

		for (TextView headerView : (Collection<TextView>) headerViews.values()) {
			if (headerView instanceof AdjustableTextView) {
				((AdjustableTextView) headerView).minTextSizeDip(minTextSizeDip);
			}
			headerView.setTextSize(maxTextSizeDp);
		}
		if (MessageUtils.hasExtLog()) {
			MessageUtils.logInfo("WebAppColumn.adjustColumnsHeaderMinTextSize FontMap:" + fontSizesMap);
			MessageUtils.logInfo(String.format("WebAppColumn.adjustColumnsHeaderMinTextSize: NONE density MIN size=%s, orig MAX=%s, adjusted MAX=%s",
					minTextSizeDip, (highFontSize / BaseUIUtil.getDensity()), maxTextSizeDp));
		}
		// Each column rebinds its header after resizing.
		for (Column column : (Set<Column>) headerViews.keySet()) {
			column.bindHeader((TextView) headerViews.get(column));
		}
	}

	/**
	 * Runs the before-refresh hook and refreshes the whole list.
	 */
	private void refreshRows()
	{
		// The hook runs before the notify so row changes it makes are seen by the rebind pass.
		onBeforeRefresh();
		notifyDataSetChanged();
		if (Control.isGlobalPaused())
		{
			logMessage("Update", false);
		}
	}

	/**
	 * Method which calls refresh rows and flush all runnables.
	 */
	private void runUpdateAndFlush()
	{
		// Refresh first, then the flush runnables, so they run after the notify has been issued.
		updateRunnable.run();
		runFlushRunnables();
	}

	/**
	 * Clears the saved sorts of every table, as the maps are static.
	 */
	public static void clearSavedSorts()
	{
		savedSortKeys.clear();
		savedSortAscending.clear();
	}
	public static void resetTimers()
	{
		updateTimer.reset();
		notifyTimer.reset();
		inflateCount = 0;
	}

	/**
	 * Sets a header cell's width and position inside a RelativeLayout row; the cell's layout
	 * params must be RelativeLayout params, as they are when inflated with the row as parent.
	 */
	public static void applyCellLayout(ViewGroup headerRow, View cellView, int cellWidth)
	{
		// FIXME: asserting that cellView's layout params are suitable for use
		// in a RelativeLayout is at least fragile.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cellView.getLayoutParams();
		params.width = cellWidth;
		if (cellView instanceof TextView)
		{
			// Text cells align their baseline to the spacer and get the header's top and bottom
			// padding.
			params.addRule(RelativeLayout.ALIGN_BASELINE, ViewIds.headerSpacer);
			cellView.setPaddingRelative(cellView.getPaddingStart(), AndroidResources.getDimensionPixels(DimenRes.headerCellPaddingTop),
					cellView.getPaddingEnd(),
					AndroidResources.getDimensionPixels(DimenRes.headerCellPaddingBottom));
		}
		// The cell has already been added, so a count of one means it is the only child and it
		// goes to the start edge.
		if (headerRow.getChildCount() == 1)
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
		}
		else
		{
			// Otherwise it follows the view whose id is one lower, so callers must assign
			// consecutive ids as layoutHeaderCells does.
			params.addRule(RelativeLayout.END_OF, cellView.getId() - 1);
		}
	}

	public boolean isExpandableAt(int index) { return expandLogic.isExpandable(index, getDisplayRows()); }

	public final int getSpacerLayoutId()
	{
		return spacerLayoutId;
	}

	/**
	 * Replaces sortedRows with the sort model's result for the current rows; nothing is redrawn
	 * until a notify.
	 */
	public void resortRows()
	{
		sortedRows = sortModel.sort(getRows());
	}

	/**
	 * Width reserved outside the weighted columns: the leading area plus the row indicator.
	 *
	 * @return the reserved width
	 */
	public int computeExtraWidth()
	{
		return getLeadingWidth() + getIndicatorWidth();
	}


	public int getIndicatorWidth()
	{
		return AndroidResources.getDimensionPixels(DimenRes.rowIndicatorWidth);
	}

	/**
	 * Indexes the unsorted rows, unlike getSortedRow, which uses display order.
	 */
	public ListItem getRow(int position)
	{
		return (ListItem) getRows().get(position);
	}

	/**
	 * View types used here: 1 header section, 2 placeholder, 3 and 4 rows, 5 footer, 6 expanded
	 * sub-row cells, 14 drill-down rows in buildRowCells.
	 */
	public int getRowViewType(ListItem row)
	{
		return 3;
	}

	public ColumnLayout getModelForViewType(int viewType)
	{
		return tableModel;
	}

	public int getRowLayoutId(int viewType)
	{
		return rowLayoutId;
	}

	public int getLeadingWidth()
	{
		return 0;
	}

	/**
	 * The fixed part gets a HeaderHolder with binders for root plus extra columns; the scrollable
	 * part gets a CellsHolder with the display-default columns inside getColumnContainerId.
	 */
	public RowHolder createRowViewHolder(View rowView, ColumnLayout tableModel, int viewType)
	{
		View headerView = rowView.findViewById(ViewIds.rowFixedPart);
		HeaderHolder headerHolder = newHeaderHolder(headerView,
				buildCellBinders(rowView, headerView, tableModel, viewType), false);
		View bodyView = rowView.findViewById(ViewIds.rowScrollablePart);
		List cells = createFixedCells(bodyView, tableModel, viewType);
		return newRowHolder(rowView, headerHolder,
				new CellsHolder(bodyView, cells), viewType);
	}

	public abstract int getColumnContainerId();

	/**
	 * Gets the sort specification of the sort model.
	 *
	 * @return the sort specification, or null without a sort model
	 */
	public final String getSortModelKey()
	{
		return sortModel == null ? null : sortModel.sortSpec();
	}

	/**
	 * Reads in display order; an index past the end is logged and yields null, while a negative
	 * one throws from List.get.
	 */
	public ListItem getSortedRow(int position)
	{
		List rows = getDisplayRows();
		int sortedRowsNum = rows.size();
		if (position < sortedRowsNum)
		{
			return (ListItem) rows.get(position);
		}
		else
		{
			// shouldn't happen!
			MessageUtils.logError("sorted rows index mismatch: position=" + position + " size=" + sortedRowsNum);
			MessageUtils.logError("sorted rows =" + sortedRows);
			MessageUtils.logError("rows =" + this.rows);
			MessageUtils.logError("sortModel =" + sortModel);
			return null;
		}
	}


	public List getDisplayRows()
	{
		return sortedRows == null ? getRows() : sortedRows;
	}

	/**
	 * Returns the index in display order without the header offset, or -1 when no row passes the
	 * filter.
	 */
	public int findRowIndex(ItemFilter filter)
	{
		List rows = getDisplayRows();

		for (int index = 0; index < rows.size(); index++)
		{
			if (filter.accept((ListItem) rows.get(index))) return index;
		}

		return -1;
	}

	/**
	 * Inflates the header cell of the given column and binds its label
	 * to the sort model.
	 *
	 * @param column the column to inflate
	 * @param columnContainer the view to contain the inflated children
	 * @return inflated header cell view
	 */
	public final View inflateHeaderCell(Column column, ViewGroup columnContainer)
	{
		int layoutId = column.getDefaultIndex();

		View headerCell = inflater.inflate(layoutId, columnContainer, false);
		TextView headerView = (TextView) headerCell.findViewById(column.getDefaultActionId());
		if (headerView == null)
		{
			MessageUtils.logError("no headerCell for column " + column.getLabel() + " found");
		}
		else
		{
			sortModel.bindHeader(headerView, column);
		}
		AccessibilityUtils.appendColumnSortDescription(headerView, column);
		return headerCell;
	}

	/**
	 * Inflates without attaching, since RecyclerView attaches item views itself.
	 */
	public View inflateLayout(int layoutId, ViewGroup columnContainer)
	{
		System.currentTimeMillis();
		View headerCell = inflater.inflate(layoutId, columnContainer, false);
		return headerCell;
	}

	public RowExpander createExpandLogic()
	{
		return RowExpander.NONE;
	}

	/**
	 * Does nothing without a table model; with no saved entry, null key and null ascending reach
	 * restoreSortState, which then leaves sortedRows unchanged.
	 */
	public void restoreSort(String layoutId)
	{
		String cacheKey = getScopedSortKey(layoutId);
		if (CoreUtils.isEmpty(cacheKey)) return;

		String sortKey = (String) savedSortKeys.get(cacheKey);
		Boolean sortAscending = (Boolean) savedSortAscending.get(cacheKey);
		restoreSortState(sortKey, sortAscending);
	}

	/**
	 * Places the spacer at the start edge, vertically centered; header cells align their baselines
	 * to it.
	 */
	public final void addSpacerCell(ViewGroup headerRow)
	{
		View spacerCell = inflater.inflate(LayoutIds.headerSpacerCell, headerRow, false);
		headerRow.addView(spacerCell);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) spacerCell.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
	}

	/**
	 * The sort model is always updated, but rows are re-sorted with sortWithDefault only when a
	 * column id was saved.
	 */
	private void restoreSortState(String columnId, Boolean sortAscending)
	{
		Column columnToSort = tableModel.findColumnById(columnId);
		sortModel.setSort(columnToSort, sortAscending, false);
		if (columnId != null)
		{
			List rows = getRows();
			sortedRows = sortModel.sortWithDefault(rows);
		}
	}

	/**
	 * Adds a runnable to the list of runnables, so that whenever a row has been
	 * updated the runnable will be run. The runnable is also run once right away.
	 *
	 * @param flushRunnable runnable to add to adapter.
	 */
	public void addFlushRunnable(Runnable flushRunnable)
	{
		if (!flushRunnables.contains(flushRunnable)) {
			flushRunnables.add(flushRunnable);
		}
		flushRunnable.run();
	}

	/**
	 * Rebuilds one header row: removes its children, restores or creates the spacer, then inflates
	 * one cell per column. Width is weight × available / 100 + widthCorrection + span. Returns
	 * column to label view for the cells that have a label view, or an empty map when no width is
	 * available.
	 */
	public final Map layoutHeaderCells(List columnsToLayout, View headerView, int cellId, int maxWidth, boolean fillGap)
	{
		Map headerCells = new HashMap();
		int availableWidth = getAvailableWidth() - extraWidth;
		if (availableWidth <= 0) return headerCells;
		ViewGroup headerRow = (ViewGroup) headerView.findViewById(cellId);

		int paddingStart = headerRow.getPaddingStart();
		int paddingEnd = headerRow.getPaddingEnd();
		int columnIndex = 0;
		// Horizontal padding is kept and vertical padding dropped; the spacer's padding sets the
		// row height instead.
		headerRow.setPaddingRelative(paddingStart, 0, paddingEnd, 0);
		// Found before removeAllViews so the same spacer view can be re-added first.
		View spacerCell = headerRow.findViewById(ViewIds.headerSpacer);
		headerRow.removeAllViews();

		int vpHeight = AndroidResources.getDimensionPixels(DimenRes.headerSpacerPadding);
		int widthCorrection = fillGap ? computeColumnExtraWidth(columnsToLayout, maxWidth) : 0;
		if (spacerCell != null)
		{
			headerRow.addView(spacerCell);
			spacerCell.setPaddingRelative(spacerCell.getPaddingStart(),
					vpHeight, spacerCell.getPaddingEnd(), vpHeight);
		}

		int lastCellWidth = 0;
		for (Column column: (List<Column>) columnsToLayout)
		{
			// With no spacer in the row, one is inflated before the first column; its layout must
			// carry the headerSpacer id or the padding call fails.
			if (spacerCell == null && columnIndex == 0)
			{
				addSpacerCell(headerRow);
				spacerCell = headerRow.findViewById(ViewIds.headerSpacer);
				spacerCell.setPaddingRelative(spacerCell.getPaddingStart(),
						vpHeight, spacerCell.getPaddingEnd(), vpHeight);
			}
			View columnCell = inflateHeaderCell(column, headerRow);
			TextView columnCellTextView = (TextView) columnCell.findViewById(column.getDefaultActionId());
			columnCell.setId(VIEW_ID_BASE + columnIndex);
			headerRow.addView(columnCell);
			if (columnCellTextView != null)
			{
				headerCells.put(column, columnCellTextView);
			}
			// Example: available 1080, weight 25, correction 10, span 0 gives 270 + 10 = 280;
			// integer division drops fractions.
			int scaledSize = column.getWeight() * availableWidth / 100 + widthCorrection + column.getSpan();
			lastCellWidth = lastCellWidth + scaledSize;
			applyCellLayout(headerRow, columnCell, scaledSize);
			column.bindHeader(columnCellTextView);

			columnIndex++;
		}
		if (fillGap && columnIndex > 0)
		{
			// give the remaining screen width to the last cell
			int screenWidth = getScreenWidth();
			// Example: screen 1920, maxWidth 0, extraWidth 0, cells summing to 1800 widen the last
			// cell by 120.
			int lastColumnWidthCorrection = screenWidth - maxWidth - extraWidth - lastCellWidth;
			if (lastColumnWidthCorrection > 0)
			{
				View cellView = headerRow.getChildAt(headerRow.getChildCount() - 1);
				ViewGroup.LayoutParams layoutParams = cellView.getLayoutParams();
				layoutParams.width += lastColumnWidthCorrection;
			}
		}

		return headerCells;
	}

	/**
	 * Clicks on toggleable cells land here and cycle the multi-value columns.
	 */
	public final void onHeaderClick(View v)
	{
		refreshExpandableColumns();
	}

	/**
	 * Returns the width each action column receives from the spare space: the screen width minus
	 * extraWidth and maxWidth, less the action columns' weighted widths, split equally, or 0.
	 * Example: available 1080, screen 1920, two action columns of weight 40 give 432 + 432 = 864,
	 * a surplus of 1056, and 528 each.
	 */
	public final int computeColumnExtraWidth(List columns, int maxWidth)
	{
		int calculatedWidth = getAvailableWidth() - extraWidth;
		for (Column c : (List<Column>) columns)
		{
			calculatedWidth -= c.getSpan();
		}
		int weightedWidth = 0;
		int actionsNum = 0;
		for (Column c : (List<Column>) columns)
		{
			if (c.hasAction())
			{
				int w = (c.getWeight() * calculatedWidth / 100);
				weightedWidth += w;
				actionsNum++;
			}
		}
		int screenWidth = getScreenWidth();
		int fixedPartWidth = screenWidth - extraWidth - maxWidth;
		// if max width for fixed part bigger than necessary we need to correct active columns.
		if (actionsNum > 0 && fixedPartWidth > weightedWidth)
		{
			int diff = fixedPartWidth - weightedWidth;
			int commonDiff = diff / actionsNum;
			return commonDiff;
		}
		else
		{
			return 0;
		}
	}

	public ColumnLayout getTableModel()
	{
		return tableModel;
	}

	/**
	 * Sum of the root columns' weighted widths, each truncated; used as the scrollable part's
	 * offset and as calculatedWidth for its cells.
	 */
	public int totalColumnWidth(ColumnLayout columns)
	{
		int calculatedWidth = getAvailableWidth() - extraWidth;
		int totalWidth = 0;
		for (Column column : (List<Column>) columns.getRootColumns())
		{
			totalWidth += column.getWeight() * calculatedWidth / 100;
		}
		return totalWidth;
	}

	public void clearSortState(String layoutId)
	{
		String cacheKey = getScopedSortKey(layoutId);
		if (CoreUtils.isEmpty(cacheKey)) return;
		savedSortKeys.remove(cacheKey);
		savedSortAscending.remove(cacheKey);
	}

	public void onRowBound(View rootView, ListItem row)
	{
	}

	/**
	 * Only resets expansion and redraws when an expander is set; it does not re-sort.
	 */
	public void applySort()
	{
		if (RowExpander.isSet(expandLogic))
		{
			expandLogic.resetExpansion(getDisplayRows());
			notifyDataSetChanged();
		}
	}

	/**
	 * Uses the smaller screen dimension, so weighted widths do not change with orientation.
	 */
	public int getAvailableWidth()
	{
		return BaseUIUtil.getMinScreenDimension(host.activity());
	}

	@Override
	public void onRefresh()
	{
		notifyDataSetChanged();
	}

	public List getColumns()
	{
		return tableModel.getDisplayColumns();
	}

	public RowHolder newRowHolder(View view, HeaderHolder header, CellsHolder cells, int viewType)
	{
		return new RowHolder(view, header, cells);
	}

	public Activity activity()
	{
		return host.activity();
	}

	public ActivityHost host()
	{
		return host;
	}

	/**
	 * A change in row count flushes unpaced. With pacing on, the first update opens a window and
	 * refreshes at once without the flush runnables; later ones inside the window only set the
	 * pending flag. Without pacing, or with ignorePace, every call flushes.
	 */
	public void scheduleUpdate(boolean ignorePace)
	{
		initialized = true;
		int newCount = getRows().size();
		if (newCount != lastRowCount)
		{
			//number of rows is changed - we have to notify without pace
			if (Control.isGlobalPaused())
			{
				logMessage("rows num changed - notify without pace (" + lastRowCount + "->" + newCount + ")", true);
			}
			// This path leaves pacerHandler alone, so an open window still fires at its end if an
			// update was pending.
			runOnHostUiThread(flushRunnable);
		}
		else
		{
			if (pacePeriod != 0 && !ignorePace)
			{
				boolean pacerRunning = pacerHandler.hasMessages(1);
				if (!pacerRunning)
				{
					runOnHostUiThread(updateRunnable);
					// Cleared before opening the window because this call has already refreshed.
					pacedUpdatePending = false;
					pacerHandler.sendEmptyMessageDelayed(1, pacePeriod);
					if (Control.isGlobalPaused())
					{
						logMessage("Table executed pacer started", true);
					}
				}
				else //store information that we have an update pending to be executed when pacer finished
				{
					pacedUpdatePending = true;
				}
			}
			else
			{
				runOnHostUiThread(flushRunnable);
			}
		}
		// Recorded on every path, so the next call compares against this size.
		lastRowCount = newCount;
	}

	public final ColumnBase createExpandableCell(View rowDetailsView, ColumnLayout tableModel)
	{
		return new ExpandableRowCell((ViewGroup) rowDetailsView, tableModel);
	}

	/**
	 * Runs all registered runnables.
	 * Runnables can be registered using
	 * {@link BaseFixedColumnTableRowAdapter#addFlushRunnable(Runnable)}.
	 */
	public final void runFlushRunnables()
	{
		// Runs in registration order; the list must not change while this runs, as
		// ArrayList.forEach throws ConcurrentModificationException.
		flushRunnables.forEach((Consumer<Runnable>) Runnable::run);
	}

	public PlaceholderHolder createPlaceholderHolder(View view)
	{
		return new PlaceholderHolder(view);
	}

	public void onSubRowClick(ListItem subRow)
	{
	}

	/**
	 * Builds and return the cell binders list.
	 *
	 * @param topView top view for table
	 * @param containerView row view for table
	 * @param tableModel table model
	 * @param viewType view type of the row
	 * @return inflated cell binders
	 */
	public List buildCellBinders(View topView, View containerView, ColumnLayout tableModel, int viewType)
	{
		List cells = new ArrayList();
		try {
			List columns = new ArrayList();
			if(tableModel.getRootColumns() != null)
				columns.addAll(tableModel.getRootColumns());
			if(tableModel.getExtraColumns() != null)
				columns.addAll(tableModel.getExtraColumns());
			boolean displayOnlyRootColumns = tableModel.getDisplayDefaults().isEmpty();
			populateCellBinders(containerView, columns, viewType, cells, 0, ViewIds.cellContainer, displayOnlyRootColumns);
			if (viewType == 4 && RowExpander.isSet(expandLogic))
			{
				ColumnBase cell = expandLogic.createHolder(containerView, viewType);
				if (cell != null) {
					cells.add(cell);
					if (getExpandedRowLayoutId() != 0 && getExpandedSubRowLayoutId() != 0)
						cells.add(createExpandableCell(topView, tableModel));
				}
			}
		} catch(NullPointerException e) {
			MessageUtils.logException(e);
			cells = new ArrayList();
		}
		return cells;
	}

	public void applyFilter(RequestCallback callback)
	{
		expandLogic.applyExpanderData(callback, getDisplayRows(), host);
	}

	/**
	 * On the UI thread, expands the row matching the id, tells the expander about it as a sort
	 * change, and schedules a paced update.
	 */
	public void showMessage(final String id, final int availableWidth)
	{
		runOnHostUiThread(new Runnable() {
			public void run()
			{
				expandLogic.expandByKey(getDisplayRows(), id, availableWidth);
				notifySortChanged(id);
				notifyChange();
			}
		});
	}

	public SectionHolder createSectionHolder(View view, ColumnLayout tableModel, int rowWidth)
	{
		return new SectionHolder(view, tableModel, rowWidth);
	}

	/**
	 * The position is a row index with the header already removed; it is checked against rows, not
	 * display rows, before reaching the listener.
	 */
	public void onRowClick(int position)
	{
		int rowsNum = getRows().size();
		if (position < rowsNum)
		{
			if (rowClickListener != null)
			{
				rowClickListener.onRowClick(position, this);
			}
			else
			{
				MessageUtils.logWarning("ignored click on row with index=" + position + "; null listener");
			}
		}
		else
		{
			MessageUtils.logWarning("ignored click on row with index=" + position + "; we have only " + rowsNum + " rows");
		}
	}

	/**
	 * Same column sets as buildCellBinders and createFixedCells chosen by the fixed flag, but
	 * always with gap filling; the expander holder is also added for view type 14 when drill-down
	 * expansion is enabled.
	 */
	public List buildRowCells(boolean fixed, View containerView, ColumnLayout tableModel, int viewType)
	{
		ArrayList cells = new ArrayList();
		try {
			if(fixed)
			{
				List columns = new ArrayList();
				if(tableModel.getRootColumns() != null)
					columns.addAll(tableModel.getRootColumns());
				if(tableModel.getExtraColumns() != null)
					columns.addAll(tableModel.getExtraColumns());
				addCellBinders(containerView, columns, viewType, cells, 0, ViewIds.cellContainer);
				if ((viewType == 4 ||
						(viewType == 14 && Control.instance().getCacheManager().isDrilldownExpandEnabled()))
						&& RowExpander.isSet(expandLogic))
				{
					ColumnBase columnContract = expandLogic.createHolder(containerView, viewType);
					if (columnContract != null) {
						cells.add(columnContract);
						if (getExpandedRowLayoutId() != 0 && getExpandedSubRowLayoutId() != 0)
							cells.add(createExpandableCell(containerView, tableModel));
					}
				}
			}
			else
			{
				int calculatedWidth = totalColumnWidth(tableModel);
				addCellBinders(containerView, tableModel.getDisplayDefaults(), viewType, cells, calculatedWidth, ViewIds.cellContainer);
			}
		} catch(NullPointerException e) {
			MessageUtils.logException(e);
			cells = new ArrayList();
		}
		return cells;
	}

	/**
	 * With a window open, a new period restarts it from now; for example, switching to 0 reposts
	 * with no delay, so pending updates flush at once.
	 */
	public void setPacePeriod(long pacePeriod)
	{
		if (pacePeriod != this.pacePeriod && (pacerHandler.hasMessages(1)))
		{
			pacerHandler.removeMessages(1);
			pacerHandler.sendEmptyMessageDelayed(1, pacePeriod);
		}
		this.pacePeriod = pacePeriod;
		if (Control.isGlobalPaused())
		{
			logMessage("Pace set to:" + pacePeriod, false);
		}
	}

	/**
	 * Rows plus one for the header and one more when hasFooter is true.
	 */
	@Override
	public int getItemCount()
	{
		int rowCount = getRows().size();
		int count = rowCount;
		if(hasHeaderRow())
			count++;
		if(hasFooter(rowCount))
			count++;
		return count;
	}

	/**
	 * Ids are adapter positions, so they identify slots rather than rows.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Position 0 is the header; the footer type is checked next, and other positions map to
	 * display rows shifted by one, with selected rows given the placeholder type.
	 */
	@Override
	public int getItemViewType(int position)
	{
		if (position == 0 && hasHeaderRow())
			return 1;

		int count = getRows().size();
		if (hasFooter(count))
		{
			Integer type = getFooterViewType(position, getItemCount(), count);
			if (type != null) return type;
		}
		ListItem item = (ListItem) getDisplayRows().get(position - (hasHeaderRow() ? 1 : 0));
		return isRowSelected(item) ? getPlaceholderViewType(item) : getRowViewType(item);
	}

	public final void addCellBinders(View containerView, List columns, int viewType, List cells, int calculatedWidth, int containerId)
	{
		populateCellBinders(containerView, columns, viewType, cells, calculatedWidth, containerId, true);
	}

	public void removeFlushRunnable(Runnable flushRunnable)
	{
		flushRunnables.remove(flushRunnable);
	}

	/**
	 * Action columns are inflated into the container looked up on the first action column; it is
	 * cleared once and the correction computed once. Other columns bind to views already inside
	 * containerView. If the container is missing, action columns are skipped and no binder is
	 * added for them.
	 */
	public final void populateCellBinders(View containerView, List columns, int viewType, List cells, int calculatedWidth, int containerId, boolean fillGap)
	{
		int availableWidth = getAvailableWidth() - extraWidth;
		int cellId = VIEW_ID_BASE;
		int correction = 0;
		boolean hasHeader = WebAppColumn.hasWebAppColumn(columns);

		ViewGroup tableContainer = null;
		for (Column c : (List<Column>) columns)
		{
			int curPosition;
			ColumnBase columnCell;
			if (c.hasAction())
			{
				if (tableContainer == null)
				{
					tableContainer = (ViewGroup) containerView.findViewById(containerId);
					if (tableContainer == null) continue;
					tableContainer.removeAllViews();
					correction = fillGap ? computeColumnExtraWidth(columns, calculatedWidth) : 0;
				}
				curPosition = c.getActionId();
				View tableCell = inflater.inflate(curPosition, tableContainer, false);
				// Logs inflation throughput at most once per second, and only while globally
				// paused.
				if (Control.isGlobalPaused())
				{
					inflateCount2++;
					long curTime = System.currentTimeMillis();
					long deltaInterval = curTime - lastInflateLogTime;
					if (deltaInterval > 1000)
					{
						logMessage("inflated " + inflateCount2 + " cells in " + deltaInterval + "ms", true);
						inflateCount2 = 0;
						lastInflateLogTime = curTime;
					}
				}
				tableContainer.addView(tableCell);
				columnCell = c.createCellFor(tableCell, hasHeader);
				if (columnCell instanceof FixedColumnCell)
				{
					((FixedColumnCell) columnCell).setFixedLayoutWidth(availableWidth);
				}

				// Every inflated action cell here gets the id VIEW_ID_BASE.
				tableCell.setId(cellId);

				String description = c.getLabel() + ".cell";

				BaseUIUtil.setDescriptionByMode(tableCell, null, description);
				ViewGroup.LayoutParams params = tableCell.getLayoutParams();
				// Same formula as the header: weight × available / 100 plus the shared correction,
				// so body cells line up with header cells.
				params.width = c.getWeight() * availableWidth / 100 + correction;
			}
			else
			{
				columnCell = c.createCellFor(containerView, hasHeader);
				applyCellWidth(containerView, viewType, columnCell);
			}
			BaseUIUtil.setWidthOfChild(containerView, getScreenWidth());
			if (correction > 0 && columnCell instanceof ExtraWidthListener)
			{
				((ExtraWidthListener)columnCell).setExtraWidth (correction);
			}
			if (c.isToggleable())
			{
				columnCell.setClickListener(cellClickListener);
			}
			cells.add(columnCell);
		}
	}

	/**
	 * Type name T and layout id L give "T_L"; an empty layout id gives T, and no table model gives
	 * null, which the sort cache methods treat as no key.
	 */
	public final String getScopedSortKey(String layoutId)
	{
		ColumnLayout tableModel = getTableModel();
		if (tableModel == null) return null;
		final String type = tableModel.getType().getName();
		if (CoreUtils.isNotEmpty(layoutId)) {
			return type + "_" + layoutId;
		}
		return type;
	}

	/**
	 * Resets the model, drops sortedRows so display falls back to rows, then schedules a paced
	 * update.
	 */
	public void clearSortAndNotify()
	{
		sortModel.reset(getRows());
		sortedRows = null;
		notifyChange();
	}

	public final List createFixedCells(View containerView, ColumnLayout tableModel, int viewType)
	{
		ArrayList cells = new ArrayList();
		try {
			int calculatedWidth = totalColumnWidth(tableModel);
			addCellBinders(containerView, tableModel.getDisplayDefaults(), viewType, cells, calculatedWidth, getColumnContainerId());
		} catch(NullPointerException e) {
			MessageUtils.logException(e);
			cells = new ArrayList();
		}
		return cells;
	}

	public SortingModel createSortModel(Context context)
	{
		return new SortingModel(context, this);
	}

	public List getRows()
	{
		return rows;
	}

	/**
	 * Moves every multi-value column to the given index and redraws everything.
	 */
	public void applyColumnWidthDelta(int level)
	{
		for (Column column : (List<Column>) getColumns())
		{
			if (column.hasMultipleValues())
			{
				column.restoreIndex(level);
			}
		}
		onRefresh();
	}

	public boolean runOnHostUiThread(Runnable runnable)
	{
		return host.runOnUiThread(runnable);
	}

	public RowExpander getExpandLogic()
	{
		return expandLogic;
	}

	/** Store the sort key for the current table. */
	public void saveSort(String layoutId, String sortKey, Boolean sortAscending)
	{
		String cacheKey = getScopedSortKey(layoutId);

		if (CoreUtils.isEmpty(cacheKey)) {
			MessageUtils.logError("Failed to save sorting since layout is unknown.");
			return;
		}
		savedSortKeys.put(cacheKey, sortKey);
		savedSortAscending.put(cacheKey, sortAscending);
	}

	public void notifyChange()
	{
		scheduleUpdate(false);
	}

	public boolean expandAt(int position)
	{
		return expandLogic.expandAt(position, getDisplayRows());
	}

	public boolean hasHeaderRow()
	{
		return true;
	}

	/**
	 * Implementations can override this method to perform operations before data refresh.
	 */
	public void onBeforeRefresh()
	{

	}

	/**
	 * Positions are shifted past the header before indexing display rows. A selected row is bound
	 * as a placeholder, so a selection change must be followed by a notify, or the holder made for
	 * the old type fails the cast. Other holders that are not RowHolder are left unbound.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if (holder.getItemViewType() == 1)
		{
			SectionHolder headerHolder = (SectionHolder) holder;
			headerHolder.bind(position);
		}
		else
		{
			position -= hasHeaderRow() ? 1 : 0;
			ListItem row = (ListItem) getDisplayRows().get(position);
			if (isRowSelected(row))
			{
				PlaceholderHolder columnHolder = (PlaceholderHolder) holder;
				columnHolder.bindPlaceholder(position);
			}
			else if (RowHolder.class.isInstance(holder))
			{
				RowHolder rowHolder = (RowHolder) holder;
				rowHolder.bind(row, position);
				onRowBound(rowHolder.itemView, row);
			}
		}
	}

	/**
	 * Types 3 and 4 build rows, 1 the header section, 2 a placeholder from the footer layout; any
	 * other type throws.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if (viewType == 3 || viewType == 4)
		{
			return createRowViewHolder(inflateLayout(getRowLayoutId(viewType), parent), getModelForViewType(viewType), viewType);
		}
		else if (viewType == 1)
		{
			return createSectionHolder(inflateLayout(getSpacerLayoutId(), parent), tableModel, getScreenWidth());
		}
		else if (viewType == 2)
		{
			return createPlaceholderHolder(inflateLayout(getFooterLayoutId(), parent));
		}
		else
		{
			throw new RuntimeException("unsupported viewType=" + viewType);
		}
	}

	/**
	 * Notifies expandLogic about new sort.
	 *
	 * @param sortId id of the new sort
	 */
	public void notifySortChanged(String sortId)
	{
		if (RowExpander.isSet(expandLogic))
		{
			expandLogic.forceUpdate(sortId, getRows());
		}
	}

	public void setRowClickListener(OnRowClickListener rowClickListener)
	{
		this.rowClickListener = rowClickListener;
	}

	/**
	 * Returns the width in points of the current active screen.
	 */
	public int getScreenWidth()
	{
		Activity activity = host.activity();
		return BaseUIUtil.getScreenWidth(activity);
	}

	/**
	 * Stretches the secondary view of the given cell, if it has one, to the screen width.
	 *
	 * @param containerView view holding the cell
	 * @param viewType view type of the row
	 * @param longText the cell whose secondary view is stretched
	 */
	public void applyCellWidth(View containerView, int viewType, ColumnBase longText)
	{
		View secondaryView = longText.getSecondaryView(containerView, viewType);
		if( secondaryView != null )
		{
			ViewGroup.LayoutParams params = secondaryView.getLayoutParams();
			params.width = getScreenWidth();
		}
	}

	/**
	 * Returns the flag and clears it, so a pending refresh is reported once.
	 */
	public boolean consumeRefreshFlag()
	{
		boolean r = pendingRefresh;
		pendingRefresh = false;
		return r;
	}

	public boolean hasFooter(int rows)
	{
		return false;
	}

	@Override
	public boolean isRowSelected(ListItem row)
	{
		return row.isSelected();
	}

	public int getExpandedSubRowLayoutId()
	{
		return 0;
	}

	public int getExpandedRowLayoutId()
	{
		return 0;
	}

	public boolean isPacedSortEnabled()
	{
		return false;
	}

	/**
	 * Collects every width except Integer.MAX_VALUE from columns that provide widths, in column
	 * order.
	 */
	public List collectColumnIds()
	{
		List columnIds = new ArrayList();
		for (Column column : (List<Column>) getColumns())
		{
			if (column instanceof WidthsProvider)
			{
				List widths = java.util.Arrays.asList(((WidthsProvider) column).getWidths());
				for (Integer width : (List<Integer>) widths)
				{
					if (width != Integer.MAX_VALUE)
					{
						columnIds.add(width);
					}
				}
			}
		}
		return columnIds;
	}

	/**
	 * Re-sorts on the calling thread, then schedules a paced update.
	 */
	public final void refreshAll()
	{
		resortRows();
		notifyChange();
	}

	/**
	 * Gets the currently selected row (if there is one)
	 *
	 * @return the selected row, or null
	 */
	public ListItem getSelectedRow()
	{
		return RowExpander.isSet(expandLogic) ? expandLogic.getExpandedRow(getDisplayRows()) : null;
	}

	/**
	 * With paced sorting enabled and a login worker present, sorting moves to that worker;
	 * otherwise it runs here.
	 */
	public void refreshWhenReady()
	{
		final WorkerThreadBase callback = Control.instance().getLoginCallback();
		if (isPacedSortEnabled() && callback != null)
		{
			refreshAfterCallback(callback);
		}
		else
		{
			refreshAll();
		}
	}

	public final int getFooterLayoutId()
	{
		return footerLayoutId;
	}

	/**
	 * Schedule sort refresh on the given callback
	 */
	public final void refreshAfterCallback(WorkerThreadBase loginCallback) {
		loginCallback.enqueue(new Runnable() {
			public void run() {
				resortRows();
				runOnHostUiThread(new Runnable() {
					public void run() {
						notifyChange();
					}
				});
			}
		});
	}

	/**
	 * Return true if action was handled by refreshing the rows.
	 */
	@Override
	public boolean onItemAction(Column column, final Boolean newValue, boolean all, boolean inverse)
	{
		refreshWhenReady();
		return true;
	}

	public int getPlaceholderViewType(ListItem row)
	{
		return 2;
	}

	public List getPendingRows()
	{
		return null;
	}

	/**
	 * At exactly MAX_PACE the row is not redrawn now: a window is opened if none is open and the
	 * full refresh at its end covers it. Otherwise only that row's position, offset by the header,
	 * is notified; rows absent from the display list are skipped.
	 */
	public void redrawRow(ListItem row)
	{
		if (PerfStatsLogger.enabled)
		{
			updateTimer.start();
		}
		if (pacePeriod == MAX_PACE)
		{
			boolean pacerRunning = pacerHandler.hasMessages(1);
			if (!pacerRunning)
			{
				pacerHandler.sendEmptyMessageDelayed(1, pacePeriod);
			}
			pacedUpdatePending = true;
		}
		else
		{
			// refresh only the selected row
			List displayRows = getDisplayRows();
			int selectedRowIndex = displayRows.indexOf(row);
			if (selectedRowIndex >= 0)
			{
				selectedRowIndex += hasHeaderRow() ? 1 : 0;
				notifyItemChanged(selectedRowIndex);
			}
			//otherwise, the row may be in pending state
		}
		if (PerfStatsLogger.enabled)
			notifyTimer.stop();
	}

	public HeaderHolder newHeaderHolder(View rootView, List cells, boolean checkTitle)
	{
		return new HeaderHolder(rootView, cells, checkTitle);
	}

	/**
	 * Each multi-value column advances to its next value before a full redraw.
	 */
	public void refreshExpandableColumns()
	{
		for (Column column : (List<Column>) tableModel.getDisplayColumns())
		{
			if (column.hasMultipleValues ())
			{
				column.selectNext();
			}
		}
		onRefresh();
	}

	/**
	 * Only the last adapter position is a footer; used only when hasFooter is true.
	 */
	public Integer getFooterViewType(int position, int count, int rowCount)
	{
		if (position == count - 1) return 5;
		return null;
	}

	public interface OnRowClickListener
	{
		void onRowClick(int position, RecyclerView.Adapter adapter);
	}

	/**
	 * Binds the scrollable part of a row; the view is marked fixed for FixedColumnRowLayout.
	 */
	public class CellsHolder extends RecyclerView.ViewHolder
	{
		public final View view;
		public final List cells;
		public final View contentView;
		public ListItem item;

		public CellsHolder(View view, List cells)
		{
			super(view);
			this.view = view;
			this.cells = cells;
			this.contentView = view.findViewById(ViewIds.rowContent);
			FixedColumnRowLayout.markFixed(view);
		}

		public void bind(ListItem row, int position)
		{
			this.item = row;
			for (ColumnBase cell : (List<ColumnBase>) cells)
			{
				cell.updateCell(position, item);
			}
		}
	}

	/**
	 * Binds the fixed part of a row and its title; the view is marked primary for
	 * FixedColumnRowLayout.
	 */
	public class HeaderHolder extends RecyclerView.ViewHolder
	{
		public final View view;
		public final List cells;
		public final TextView titleView;
		public ListItem item;
		public final boolean showTitle;

		public HeaderHolder(View view, List cells, boolean showTitle)
		{
			super(view);
			this.view = view;
			this.cells = cells;
			this.titleView = (TextView) view.findViewById(ViewIds.rowTitle);
			this.showTitle = showTitle;
			FixedColumnRowLayout.markPrimary(view);
		}

		/**
		 * Titles are always written, so a recycled view shows an empty title when the new row has
		 * none.
		 */
		public void bind(ListItem row, int position)
		{
			this.item = row;
			// The expand indicator is updated only when an expander is set.
			if(RowExpander.isSet(expandLogic))
			{
				applyRowVisibility(item, view);
			}
			for (ColumnBase cell : (List<ColumnBase>) cells)
				cell.updateCell(position, item);
			if (showTitle)
			{
				String title = item.getCellText(FieldTags.ROW_TITLE.id(), null);
				if (titleView != null)
					titleView.setText(CoreUtils.isNotEmpty(title) ? title : "");
			}
			// Cell updates can change content size, so a layout pass is requested.
			view.requestLayout();
		}
	}

	/**
	 * Joins the fixed and scrollable parts of one row; the stored position is the row index set by
	 * onBindViewHolder.
	 */
	public class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		public final HeaderHolder header;
		public final CellsHolder cells;
		public int position;

		public RowHolder(View view, HeaderHolder header, CellsHolder cells)
		{
			super(view);
			this.header = header;
			this.cells = cells;
			// The whole row is clickable and reports the position from the last bind.
			view.setOnClickListener(this);
		}

		public RowHolder(RowHolder rawHolder)
		{
			 this(rawHolder.itemView, rawHolder.header, rawHolder.cells);
		}

		public void bind(ListItem row, int position)
		{
			this.position = position;
			if (header != null)
				header.bind(row, position);
			if (cells != null)
				cells.bind(row, position);
		}

		@Override
		public void onClick(View v)
		{
			BaseFixedColumnTableRowAdapter.this.onRowClick(position);
		}
	}

	/**
	 * The header row: the fixed part is marked primary and the scrollable part fixed, each
	 * building its own header cells.
	 */
	public class SectionHolder extends RecyclerView.ViewHolder
	{
		public final FixedSectionPart fixedPart;
		public final ScrollableSectionPart scrollablePart;

		public SectionHolder(View rootView, final ColumnLayout tableModel, int rowWidth)
		{
			super(rootView);
			View fixedView = rootView.findViewById(ViewIds.headerFixedPart);
			FixedColumnRowLayout.markPrimary(fixedView);
			this.fixedPart = new FixedSectionPart(fixedView, tableModel, rowWidth);
			View scrollableView = rootView.findViewById(ViewIds.headerScrollablePart);
			FixedColumnRowLayout.markFixed(scrollableView);
			this.scrollablePart = new ScrollableSectionPart(scrollableView, tableModel, rowWidth);
			// For trading layouts the two parts' cells are merged and sized together; a column
			// present in both keeps the scrollable part's view.
			if (BaseFixedColumnTableRowAdapter.this.getTableModel().isTradingLayout()) {
				Map map = new HashMap(fixedPart.getCellMap());
				map.putAll(scrollablePart.getCellMap());
				adjustHeaderTextSizes(map, host);
			}
			// swallow clicks on the header row
			rootView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}
			});
		}

		public void onRecycled()
		{

		}

		/**
		 * Each part rebuilds only when its version, sort key or selected values changed since the
		 * last build.
		 */
		public void bind(int position)
		{
			fixedPart.refreshState();
			scrollablePart.refreshState();
		}

	}

	public static class PlaceholderHolder extends RecyclerView.ViewHolder
	{
		public int position;

		public PlaceholderHolder(View rootView)
		{
			super(rootView);
		}

		/**
		 * onBind runs before the new position is stored, so it still sees the previous one.
		 */
		public final void bindPlaceholder(int position)
		{
			onBind();
			this.position = position;
		}

		public void onBind()
		{
		}

	}

	/**
	 * Shows the sub-rows of a highlighted row inside the row's view group; for other rows they are
	 * removed.
	 */
	public class ExpandableRowCell extends ColumnBase
	{
		public final ViewGroup group;
		public final List subRows = new ArrayList();
		public final ColumnLayout tableModel;

		public ExpandableRowCell(ViewGroup group, ColumnLayout tableModel)
		{
			super(null);
			this.group = group;
			this.tableModel = tableModel;
		}

		@Override
		public void updateValue(ListItem row)
		{
			if (row.isHighlighted())
			{
				List subRows = row.getSubRows();
				int n = subRows.size();
				// Views are rebuilt only when the sub-row count changes; for example, 3 shown and
				// 5 now clears all 3 and inflates 5, while 5 and 5 rebinds the existing views.
				if (n != this.subRows.size())
				{
					clearSubRows();
					addSubRows(subRows);
				}
				for (int i = 0; i < n; i++)
				{
					ListItem subRow = (ListItem) subRows.get(i);
					((ExpandedSubRow)this.subRows.get(i)).updateCell(i, subRow);
				}
			}
			else
			{
				clearSubRows();
			}
		}

		private void clearSubRows()
		{
			for (ExpandedSubRow sub : (List<ExpandedSubRow>) subRows)
			{
				sub.removeFrom(group);
			}
			subRows.clear();
		}

		/**
		 * Each sub-row adds two views in order, a group view marked fixed and a sub-row view
		 * marked primary; nothing is added unless both expanded layout ids are set.
		 */
		public final void addSubRows(List subRows)
		{
			if (getExpandedRowLayoutId() == 0 || getExpandedSubRowLayoutId() == 0) return;

			for (ListItem subRow: (List<ListItem>) subRows)
			{
				View groupSubRow = inflater.inflate(getExpandedRowLayoutId(), group, false);
				group.addView(groupSubRow);
				FixedColumnRowLayout.markFixed(groupSubRow);
				View subRowView = inflater.inflate(getExpandedSubRowLayoutId(), group, false);
				group.addView(subRowView);
				FixedColumnRowLayout.markPrimary(subRowView);
				ExpandedSubRow sub = new ExpandedSubRow(groupSubRow, subRowView, subRow);
				this.subRows.add(sub);
			}
		}

		/**
		 * One expanded sub-row: display-default cells with gap filling in the top view and
		 * root-column cells in the bottom view, both with view type 6; a click on either reports
		 * the current item.
		 */
		public class ExpandedSubRow extends ColumnBase implements View.OnClickListener
		{
			public final View topView;
			public final View bottomView;
			public final List cells = new ArrayList();
			public ListItem item;

			public ExpandedSubRow(View groupSubRow, View subRowView, ListItem subRow)
			{
				super(null);
				this.topView = groupSubRow;
				this.bottomView = subRowView;
				this.item = subRow;
				int calculatedWidth = totalColumnWidth(ExpandableRowCell.this.tableModel);
				populateCellBinders(groupSubRow, ExpandableRowCell.this.tableModel.getDisplayDefaults(), 6, cells, calculatedWidth, ViewIds.cellContainer, true);
				populateCellBinders(subRowView, ExpandableRowCell.this.tableModel.getRootColumns(), 6, cells, 0, ViewIds.cellContainer, false);
				groupSubRow.setOnClickListener(this);
				subRowView.setOnClickListener(this);
			}

			@Override
			public void updateCell(int position, ListItem row)
			{
				this.item = row;
				for (ColumnBase cell: (List<ColumnBase>) cells)
					cell.updateCell(position, row);
			}

			@Override
			public void updateValue(ListItem row)
			{
			}

			public void removeFrom(ViewGroup group)
			{
				group.removeView(topView);
				group.removeView(bottomView);
			}

			@Override
			public void onClick(View v)
			{
				onSubRowClick(this.item);
			}
		}
	}

	/**
	 * Builds one part of the header row and rebuilds it when the layout version, sort key or
	 * selected multi-value indexes change. The constructor calls the abstract getters before
	 * subclass fields are set, so overrides must not depend on subclass state.
	 */
	public abstract class AbstractSectionPart extends RecyclerView.ViewHolder
	{
		public final View container;
		public final int width;
		public final ColumnLayout columnLayout;
		public final Map cellMap = new HashMap();
		public int version;
		public String selectedKeys;
		public String sortModelKey;

		public AbstractSectionPart(View view, final ColumnLayout columnLayout, int width)
		{
			super(view);
			this.container = view.findViewById(getCellContainerId());
			this.width = width;
			this.columnLayout = columnLayout;
			this.version = columnLayout.getVersion();
			this.sortModelKey = BaseFixedColumnTableRowAdapter.this.getSortModelKey();
			rebuildCells();
		}

		public abstract boolean isCellsEmpty();

		public abstract List getCellItems();

		public abstract int getContentId();

		public abstract int getCellContainerId();

		public abstract int getCellOffset();

		public Map getCellMap()
		{
			return cellMap;
		}

		public void refreshState()
		{
			int newVersion = columnLayout.getVersion();
			String newKey = BaseFixedColumnTableRowAdapter.this.getSortModelKey();
			StringBuilder newSelectedKeys = new StringBuilder();
			// Concatenates the selected index of each multi-value column; for example, indexes 1
			// and 0 give "10".
			for (Column column : (List<Column>) getCellItems())
			{
				if (column.hasMultipleValues())
					newSelectedKeys.append(column.getSelectedIndex());
			}
			if (version != newVersion || !CoreUtils.stringsEqual(newKey, sortModelKey) || !CoreUtils.stringsEqual(newSelectedKeys.toString(), selectedKeys))
			{
				rebuildCells();
				version = newVersion;
				sortModelKey = newKey;
				selectedKeys = newSelectedKeys.toString();
			}
		}

		public void rebuildCells()
		{
			if (width <= 0) return; //too early
			cellMap.clear();
			// The cached cell map is replaced with the header cells just laid out; the part's
			// empty check chooses gap filling and its offset is passed as maxWidth.
			List columns = getCellItems();
			container.setLayoutDirection(BaseUIUtil.isRtlLayout() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
			Map newCellMap = layoutHeaderCells(columns, container, getContentId(), getCellOffset(), isCellsEmpty());
			cellMap.putAll(newCellMap);
		}

	}

	/**
	 * Header for the root columns, with no offset; it fills the gap only when there are no
	 * display-default columns.
	 */
	public class FixedSectionPart extends AbstractSectionPart
	{
		public FixedSectionPart(View view, ColumnLayout columnLayout, int width)
		{
			super(view, columnLayout, width);
		}

		@Override
		public boolean isCellsEmpty()
		{
			return columnLayout.getDisplayDefaults().isEmpty();
		}

		@Override
		public List getCellItems()
		{
			return columnLayout.getRootColumns();
		}

		@Override
		public int getContentId()
		{
			return ViewIds.headerFixedContent;
		}

		@Override
		public int getCellContainerId()
		{
			return ViewIds.headerFixedPart;
		}

		@Override
		public int getCellOffset()
		{
			return 0;
		}
	}

	/**
	 * Header for the display-default columns; gap filling is always on, with the fixed part's
	 * total width as offset.
	 */
	public class ScrollableSectionPart extends AbstractSectionPart
	{
		public ScrollableSectionPart(View view, ColumnLayout columnLayout, int width)
		{
			super(view, columnLayout, width);
		}

		@Override
		public boolean isCellsEmpty()
		{
			return true;
		}

		@Override
		public List getCellItems()
		{
			return columnLayout.getDisplayDefaults();
		}

		@Override
		public int getContentId()
		{
			return  ViewIds.headerScrollablePart;
		}

		@Override
		public int getCellContainerId()
		{
			return  ViewIds.headerScrollablePart;
		}

		@Override
		public int getCellOffset()
		{
			return totalColumnWidth(columnLayout);
		}
	}

	/**
	 * Header section with a toggle view that calls toggleSection, and an indicator plus title
	 * shown only while expanded.
	 */
	public abstract class CollapsibleSectionHolder extends SectionHolder
	{
		public final View indicatorView;
		public final TextView titleView;

		public CollapsibleSectionHolder(View itemView, ColumnLayout columnLayout, int rowWidth)
		{
			super(itemView, columnLayout, rowWidth);
			this.indicatorView = itemView.findViewById(ViewIds.sectionIndicator);
			View clickView = itemView.findViewById(ViewIds.sectionToggle);
			if (clickView != null)
			{
				clickView.setOnClickListener(v -> onToggleClick(v));
			}
			this.titleView = (TextView) itemView.findViewById(ViewIds.sectionTitle);
		}

		private void onToggleClick(View v)
		{
			toggleSection();
		}

		@Override
		public void onRecycled()
		{
			// A recycled holder hides its indicator until the next bind decides again.
			if (indicatorView != null)
			{
				BaseUIUtil.setVisibleOrGone(indicatorView, false);
			}
		}

		@Override
		public void bind(int position)
		{
			super.bind(position);
			if (indicatorView != null)
			{
				boolean expanded = isExpanded();
				BaseUIUtil.setVisibleOrGone(indicatorView, expanded);
				if (expanded)
				{
					String title = getTitle();
					titleView.setText(title);
				}
			}
			bindExtra(position);
		}

		public abstract String getTitle();

		public abstract void bindExtra(int position);

		public abstract void toggleSection();

		public abstract boolean isExpanded();

	}

	/**
	 * The expand indicator is visible only for highlighted rows.
	 */
	public final void applyRowVisibility(ListItem item, View view)
	{
		View rowIndicator = view.findViewById(ViewIds.expandIndicator);
		if (rowIndicator != null) rowIndicator.setVisibility(item.isHighlighted() ? View.VISIBLE : View.GONE);
	}

}
