/*
 * Shows one expiry's option chain in three list views over one shared row list from a StrikePage
 * model: left side cells, the center strike strip, and right side cells. The constructor sizes the
 * strip and side bars, builds one adapter per list and registers with the model. Lists get their
 * adapters only in showRows; until then ready is false, change notifications are dropped and
 * runWhenReady parks one action. Center list scrolling records the selected index and schedules a
 * debounced requestVisibleQuotes, which sends runs of unrequested rows as strike ranges through
 * the owner. When all three lists are idle, every list is aligned to the center one.
 */
package app.optionchain;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import control.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.optionchain2.ContractStateHost;
import app.optionchain2.OptionChainOwner;
import app.optionchain2.OptionChainView;
import app.optionchain2.StrikePage;

import sab.gt.app.R;
import sab.gt.shared.activity.combo.OptionChainRow;
import sab.gt.shared.activity.combo.OptionChainRow.STATE;
import app.shared.columnchooser.ColumnSelectionListener;
import app.shared.columnchooser.ListRowTouchListener;
import app.shared.columnchooser.ToggleState;
import app.shared.columnchooser.WebAppColumn;
import app.shared.ui.PageFlipper;
import app.shared.ui.SyncEventRelativeLayout;
import app.shared.ui.component.HScroll;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.BaseTableAdapter;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.ItemFilter;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

import app.contract2.Right;

import optionchain.OptionChainLegData;

import text.CoreUtils;
import text.Timer2;

import app.compat.AndroidResources;

/**
	Drives the three synchronized option chain lists (left side, strikes, right side) of one expiry.
*/
public class OptionChainTableAdapter implements OptionChainView
{
	/**
	 * Percentage of the shorter screen edge given to the center strike strip; the constructor
	 * divides it by 100.
	 */
	public static final int STRIKE_COLUMN_WEIGHT = AndroidResources.getInteger(R.integer.strike_column_weight);
	public static final String IV_LABEL = AndroidResources.getString(R.string.IV);
	/**
	 * Shared by all instances and both cell adapters; getView starts and stops it only when
	 * OptionChainDebugLog.debugEnabled is set.
	 */
	public static Timer2 PROFILER = new Timer2();
	public final ListView mainList;	// Center list showing the strikes
	/**
	 * Index order matters: listViews, adapters and scrollDone all use 0 for left, 1 for center and
	 * 2 for right, and showRows pairs list i with adapter i.
	 */
	public final ArrayList listViews;	// The 3 list views: left, center and right
	/**
	 * Same order as listViews; adapter 0, the left side, is also used to measure rowHeight in
	 * refreshRowsFromModel.
	 */
	public final ArrayList adapters;
	/**
	 * Idle flag per list, indexed like listViews; set back to all false as soon as all three are
	 * true.
	 */
	public final boolean[] scrollDone;
	public final StrikePage model;		// Data source
	public final TextView ivHeaderView;	// The IV header view
	public View rootView;
	/**
	 * Measured height of row 0 in refreshRowsFromModel; stays 0 until rows exist. Both cell
	 * adapters force every row to this height, and restoreScrollPosition divides by it.
	 */
	public int rowHeight;
	/**
	 * One list object shared by reference with all three adapters, so refreshRowsFromModel clears
	 * and refills it in place; assigning a new list here would leave the adapters on the old one.
	 */
	public ArrayList rows;
	public OptionChainOwner owner;
	/**
	 * Keyed by theme attribute id; getColumnWidth reads from this same map.
	 */
	public final HashMap attrColors = new HashMap();		// Contains colors resolved from theme attributes
	/**
	 * Set only by showRows; before that notifyDataSetChanged and notifyRowChanges do nothing and
	 * runWhenReady defers its action.
	 */
	public boolean ready = false;
	/**
	 * Holds at most one deferred action; a second runWhenReady before ready replaces the first.
	 */
	public Runnable pendingAction;
	/**
	 * Stamp of the latest scheduleScrollRestore call; each delayed task compares its own stamp
	 * against it.
	 */
	public long lastScrollTime;

	public static String getIvLabel()
	{
		return IV_LABEL;
	}
	
	
	public static ColumnLayout getColumnSpecs()
	{
		return createColumnSpecs();
	}
	

	/**
	 * Returns the listener that the constructor registered on the layout; a null layout gives
	 * null.
	 */
	public static OptionChainTableAdapter fromLayout(SyncEventRelativeLayout optionLayout)
	{
		Object result = null;
		if (optionLayout != null)
		{
			result = optionLayout.getListener(); 
		}
		return (OptionChainTableAdapter) result;
	}


	/**
	 * The center table has a single column, the strike; CenterCellAdapter casts every column to
	 * StrikeColumn and relies on this.
	 */
	public static ColumnLayout createColumnSpecs()
	{
		final ArrayList columns = new ArrayList();
		columns.add(StrikeColumn.create());
		return new ColumnLayout(columns);
	}


	/**
		Create the page and assign the model to the page.
		@param owner - The host of the option chain
		@param model - The model which contains data.
	*/
	public OptionChainTableAdapter(OptionChainOwner owner, StrikePage model, ListView leftList, ListView centerList, ListView rightList, final PageFlipper flipper, SyncEventRelativeLayout optionLayout)
	{
		// Registering first lets fromLayout find this adapter from the layout.
		optionLayout.setListener(this);
		
		// Resolved before the cell listener and adapters are built, since widthAt reads attrColors
		// through getColumnWidth.
		resolveThemeColors(owner.getActivity());
		this.rootView = optionLayout;

		this.ivHeaderView = (TextView) optionLayout.findViewById(R.id.header_ivLast);
		
		this.rows = new ArrayList();
		// One host shared by all three adapters; flagFor resolves a theme color from the owner's
		// activity on every call rather than using the cached map.
		ContractStateHost cellListener = new ContractStateHost() 
		{
			@Override
			public int widthAt(int width) 
			{
				return getColumnWidth(width);
			}

			@Override
			public int flagFor(int attrRes)
			{
				return BaseUIUtil.getThemeColor(owner.getActivity(), attrRes);
			}
		};
		
		DisplayMetrics metrics = BaseUIUtil.getDisplayMetricsFor(owner.getActivity());
		// The shorter edge keeps the strip the same in both orientations; e.g. a 1080x1920 screen
		// with weight 20 gives 1080*20/100 = 216 pixels.
		int screenW = Math.min(metrics.heightPixels, metrics.widthPixels);
		int stripW= (screenW * STRIKE_COLUMN_WEIGHT)/100;

		// The width is set on the list's parent container, not on the list itself.
		View center = (View)centerList.getParent();		//get container for list
		ViewGroup.LayoutParams params = center.getLayoutParams();
		params.width = stripW;

		int width = BaseUIUtil.getScreenWidth(owner.getActivity());
		int remaining = width - stripW;
		// Side bars split what the strip leaves of the current screen width; e.g. width 1920 minus
		// 216 leaves 1704, so 852 each, and an odd pixel is dropped by integer division.
		int sideBarW = remaining / 2;

		// The left adapter gets the flag true and the right one false; SideCellAdapter stores it
		// as rightSide and later passes it to placeOrder as the call side.
		SideCellAdapter leftAdapter = new SideCellAdapter(owner.getActivity(), R.layout.option_chain_cell_container, true, this, rows, cellListener, sideBarW);
		CenterCellAdapter strikeAdapter = new CenterCellAdapter(owner.getActivity(), R.layout.option_chain_cell_container, rows, cellListener, stripW);
		SideCellAdapter rightAdapter = new SideCellAdapter(owner.getActivity(), R.layout.option_chain_cell_container, false, this, rows, cellListener, sideBarW);

		this.owner = owner;
		this.model = model;
		this.mainList = centerList;
		listViews = new ArrayList();
		listViews.add(leftList);
		listViews.add(mainList);
		listViews.add(rightList);
		adapters = new ArrayList();
		adapters.add(leftAdapter);
		adapters.add(strikeAdapter);
		adapters.add(rightAdapter);
		scrollDone = new boolean[] {false, false, false};

		// Only the side lists get SyncScrollListener here; the center list gets
		// QuoteScrollListener in attachScrollListener, which also reports idle state to
		// syncScrollPosition.
		leftList.setOnScrollListener(new SyncScrollListener());
		rightList.setOnScrollListener(new SyncScrollListener());

		// Rows are loaded and rowHeight measured before the model gets this view, while the lists
		// still have no adapters.
		refreshRowsFromModel();
		model.setView(this);
		HScroll scrollView = (HScroll) optionLayout.findViewById(R.id.left_scroll);
		// Left scroll area: a left-to-right swipe shows the previous page, or the next page in a
		// right-to-left layout; swipes the other way are ignored.
		scrollView.setHScrollListener(new HScroll.SwipeListener()
		{
			@Override
			public void onSwipe(boolean rightToLeft)
			{
				if (!rightToLeft)
				{
					if (BaseUIUtil.isRtlLayout())
					{
						flipper.showNextPage();
					}
					else
					{
						flipper.showPreviousPage();
					}
				}
			}
		});
		
		scrollView = (HScroll) optionLayout.findViewById(R.id.right_scroll);
		// Mirror of the left handler: only right-to-left swipes flip, to the next page, or to the
		// previous page in a right-to-left layout.
		scrollView.setHScrollListener(new HScroll.SwipeListener()
		{
			@Override
			public void onSwipe(boolean rightToLeft)
			{
				if (rightToLeft)
				{
					if (BaseUIUtil.isRtlLayout())
					{
						flipper.showPreviousPage();
					}
					else
					{
						flipper.showNextPage();
					}
				}
			}
		});

	}

	/**
	 * Null when rows is empty; refreshRowsFromModel calls it only when rows is not empty.
	 */
	public final OptionChainRow getLastRow()
	{
		OptionChainRow result = null;
		if (!rows.isEmpty())
		{
			result = (OptionChainRow)rows.get(rows.size() - 1);
		}
		return result;

	}


	/**
		Records whether a list stopped scrolling; once all three lists have stopped,
		they are aligned to the position of the center list.
		@param listView the view
		@param scrollStopped true if the scroll has stopped
	*/
	public final void syncScrollPosition(AbsListView listView, boolean scrollStopped)
	{
		// A list that is not one of the three (index -1) records nothing but can still trigger the
		// alignment below.
		int i = listViews.indexOf(listView);
		if (i != -1)
		{
			scrollDone[i] = scrollStopped;
		}

		if (scrollDone[0] && scrollDone[1] && scrollDone[2])
		{
			// Flags are cleared before aligning, so the next alignment waits for three fresh idle
			// reports.
			scrollDone[2] = false;
			scrollDone[1] = false;
			scrollDone[0] = false;

			Iterator iter  = listViews.iterator();
			while (iter.hasNext())
			{
				ListView l = (ListView)iter.next();
				// Each list, the center one included, is set to the center list's first visible
				// position and its first child's top offset; e.g. position 12 scrolled 30 pixels
				// up gives setSelectionFromTop(12, -30).
				int topOffset = mainList.getChildAt(0).getTop();
				l.setSelectionFromTop(mainList.getFirstVisiblePosition(), topOffset);
			}
		}
	}


	public void notifyRowChanges()
	{
		// Calls notifyChange on each adapter only once ready; the timing log is written either
		// way.
		for (BaseTableAdapter adapter : (ArrayList<BaseTableAdapter>) adapters)
		{
			if (ready)
			{
				adapter.notifyChange();
			}
		}
		OptionChainDebugLog.logTiming("notifyChange");
	}

	
	/**
		Try to place an order.
	*/
	public void placeOrder(int row, boolean isCallSide, boolean buyOrder)
	{
		// row is an index into rows; the side cell touch handler passes the tapped ListView
		// position.
		OptionChainRow optionRow = (OptionChainRow) rows.get(row);
		OptionChainLegData leg = optionRow.sideFor(isCallSide);

		// With a blank leg conidex nothing is submitted, and the user gets the WAIT_FOR_CONTRACTS
		// toast instead.
		if (CoreUtils.isNotBlank(leg.getLegConidex()))
		{
			// The lists refresh only when submitOrder returns true; the right comes from the side
			// flag and the expiry from the model.
			if (owner.submitOrder(leg, Right.fromFlag(isCallSide), model.getExpiry(), buyOrder))
			{
				notifyDataSetChanged();
			}
		}
		else
		{
			Context context = rootView.getContext();
			if (context != null)
			{
				Toast.makeText(context, R.string.WAIT_FOR_CONTRACTS, Toast.LENGTH_SHORT).show();
			}
		}
	}


	public int getColumnWidth(int width)
	{
		// Returns the value stored in attrColors under this key, which resolveColorAttr filled
		// with resolved theme data for each attribute id.
		return (Integer)attrColors.get(width);
	}

	public final void resolveColorAttr(Context context, TypedValue typedValue, int attr )
	{
		Resources.Theme theme = context.getTheme();
		// The true argument makes the theme follow references to the final value; typedValue is
		// reused across calls, so its data is copied into the map at once.
		theme.resolveAttribute(attr, typedValue, true);
		attrColors.put(Integer.valueOf(attr), Integer.valueOf(typedValue.data));
	}

	/**
		- Restore the page to the previous location.
		- The scroll location is identified by the selected index or else by the selected strike.
	*/
	public void restoreScrollPosition()
	{
		// Does nothing when there are no rows.
		if (rows.size() > 0)
		{
			// The selected index wins; only when it is -1 is the source key matched against row
			// strikes, which can still give -1.
			int scrollPosition = model.getSelectedIndex();
			if (scrollPosition == -1)
			{
				String source = model.getSourceKey();
				if (CoreUtils.isNotBlank(source))
				{
					scrollPosition = findRowIndex(source);
				}
			}
			// The center list's quote scroll listener is reattached through the model's current
			// view before repositioning.
			OptionChainView view = model.getView();
			if (view != null)
			{
				view.attachScrollListener();
			}
			else
			{
				MessageUtils.logWarning("NO UI - can not startScrollListening on " + model);
			}
			if (scrollPosition != -1)
			{
				for (ListView l : (ArrayList<ListView>) listViews)
				{
					// Centers the target row in each list; e.g. a 600 pixel list with 50 pixel
					// rows fits 12 rows, so target 40 is placed with row 34 at the top.
					l.setSelectionFromTop(scrollPosition - (l.getHeight()/rowHeight)/2, 0);
				}
				// Posting runs scheduleScrollRestore on a later pass of the center list's message
				// queue, after these selection calls.
				mainList.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						scheduleScrollRestore();
					}
				});
			}
			else
			{
				// With no known position the visible rows are still requested.
				scheduleScrollRestore();
			}
		}
	}

	public final void runWhenReady(Runnable r)
	{
		// Once ready the action runs at once on the caller's thread and any parked action is
		// dropped; before that it waits in pendingAction for showRows.
		if (ready)
		{
			pendingAction = null;
			r.run();
		}
		else
		{	// Deferred until the rows are shown
			pendingAction = r;
		}
	}

	public void resetRowStates()
	{
		// Marks every row NOT_REQUESTED so the next requestVisibleQuotes asks for all of them
		// again, unlike resetPendingRows which keeps RECEIVED rows.
		Iterator iter = rows.iterator();
		while (iter.hasNext())
		{
			OptionChainRow row = (OptionChainRow)iter.next();
			row.setState(STATE.NOT_REQUESTED);
		}
	}


	/**
		Request the visible quotes.
	*/
	public final void requestVisibleQuotes()
	{
		// Works from the center list's visible positions; an empty list sends nothing.
		int firstIndex = mainList.getFirstVisiblePosition();
		int lastIndex = mainList.getLastVisiblePosition();
		int itemCount = mainList.getCount();
		if (itemCount != 0)
		{
			// Widens by two rows each way, clamped to the adapter's range; e.g. visible 1..9 of 30
			// rows becomes 0..11, and 25..29 becomes 23..29.
			firstIndex -= 2; if (firstIndex < 0) firstIndex = 0;
			int numItems = mainList.getAdapter().getCount();
			lastIndex += 2; if (lastIndex >= numItems) lastIndex = numItems - 1;
			int rowCount = rows.size();
			int firstRequested = -1;
			int lastRequested = -1;

			// Groups consecutive NOT_REQUESTED rows: each is marked REQUESTED, and a row in any
			// other state ends the run and sends it as one range; rowCount also bounds the walk.
			while (firstIndex <= lastIndex && firstIndex < rowCount)
			{
				OptionChainRow row = (OptionChainRow) rows.get(firstIndex);
				boolean unfetched = row.getState() == STATE.NOT_REQUESTED;
				if (unfetched)
				{
					if (firstRequested == -1)
					{
						firstRequested = firstIndex;
					}
					row.setState(STATE.REQUESTED);
					lastRequested = firstIndex;
				}
				else
				{
					if (firstRequested != -1)
					{
						requestQuoteRange(firstRequested, lastRequested);
						firstRequested = -1;
						lastRequested = -1;
					}
				}
				firstIndex++;
			}

			// Sends a run that reaches the end of the range; e.g. states N,N,R,N over rows 0..3
			// give ranges 0-1 and 3-3.
			if (firstRequested != -1)
			{
				requestQuoteRange(firstRequested, lastRequested);
			}
		}
	}
	
	@Override
	public void onRefresh() 
	{
		// Forwards to all three adapters; the side adapters set up their headers again, and the
		// center one does nothing.
		for (BaseTableAdapter adapter : (ArrayList<BaseTableAdapter>) adapters)
		{
			adapter.onRefresh();
		}
	}
	

	public void showRows()
	{
		// Attaches adapter i only to a list that has none, so repeated calls keep existing
		// adapters.
		for (int i = 0; i < listViews.size(); i++)
		{
			ListView list = (ListView) listViews.get(i);
			if (list.getAdapter() == null)
			{
				list.setAdapter((ListAdapter) adapters.get(i));
			}
		}
		// ready is set before the parked action runs, so the notify calls inside it take effect.
		this.ready = true;
		Runnable r = pendingAction;
		// Cleared before running so a later showRows cannot run the same action again.
		pendingAction = null;

		if (r != null)
		{
			r.run();
		}
		notifyDataSetChanged();
		OptionChainDebugLog.logTiming("animationEnded");
	}
	
	public View getRootView() 
	{
		return rootView;
	}	


	/**
		Request a range of quotes
	*/
	public final void requestQuoteRange(int firstRequested, int lastRequested)
	{
		OptionChainRow firstRow = (OptionChainRow) rows.get(firstRequested);
		String cluster;
		// One selection string per run: a single strike for a one-row run, else first and last
		// strike joined by a dash, e.g. rows 4..7 with strikes 100 and 115 give 100-115.
		if (firstRequested == lastRequested)
		{
			cluster = firstRow.getStrike();
		}
		else
		{
			OptionChainRow lastRow = (OptionChainRow) rows.get(lastRequested);
			cluster = firstRow.getStrike() + "-" + lastRow.getStrike();
		}
		List list = new ArrayList();
		list.add(cluster);
		// Sent as a one-element list together with the model.
		this.owner.sendSelection(model, list);
	}


	public final int findRowIndex(final String key)
	{
		// Index of the first row whose strike equals key by CoreUtils.stringsEqual, or -1 when
		// none does.
		return indexOfRow(
		new ItemFilter()
		{
			public boolean matches(OptionChainRow row)
			{
				return CoreUtils.stringsEqual(key, row.getStrike());
			}

			@Override
			public boolean accept(Object item)
			{
				return matches((OptionChainRow) item);
			}
		});
	}


	@Override
	public void notifyDataSetChanged()
	{
		// Like notifyRowChanges but calls notifyDataSetChanged on each adapter; skipped until
		// ready, with the timing log written either way.
		Iterator iter = adapters.iterator();
		while (iter.hasNext())
		{
			BaseTableAdapter adapter = (BaseTableAdapter) iter.next();
			if (ready)
			{
				adapter.notifyDataSetChanged();
			}
		}
		OptionChainDebugLog.logTiming("notifyDataSetChanged");
	}


	@Override
	public void onVisibilityChanged(boolean visibility)
	{
		/* not implemented */
	}
	

	/**
	 * Used on the two side lists; only state changes count, each reporting idle or not to
	 * syncScrollPosition.
	 */
	public final class SyncScrollListener implements AbsListView.OnScrollListener
	{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			syncScrollPosition(view, scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
	}

	
	@Override
	public void attachScrollListener()
	{
		// Set only on the center list, replacing its previous listener.
		QuoteScrollListener scrollListener = new QuoteScrollListener(model);
		mainList.setOnScrollListener(scrollListener);
	}


	@Override
	public void detachScrollListener()
	{
		// Clears all three lists, including the side lists' SyncScrollListener, which
		// attachScrollListener does not put back.
		Iterator iter = listViews.iterator();
		while (iter.hasNext())
		{
			((ListView)iter.next()).setOnScrollListener(null);
		}
	}


	@Override
	public void scheduleScrollRestore()
	{
		// With no rows nothing is scheduled.
		if (!rows.isEmpty())
		{
			// Each call restamps lastScrollTime and posts a 200 ms task, so a stream of onScroll
			// calls fires requestVisibleQuotes once, 200 ms after the last; two calls in the same
			// millisecond share a stamp and both run.
			long lastTry = System.currentTimeMillis();
			lastScrollTime = lastTry;
			mainList.postDelayed(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Only the most recently scheduled request runs
					if (getLastScrollTime(OptionChainTableAdapter.this) == lastTry)
					{
						requestVisibleQuotes(OptionChainTableAdapter.this);
					}
				}
			}, 200);
		}
	}

	
	@Override
	public void showIfNotReady() 
	{
		// Lets showRows run through this path only while not ready.
		if (!ready)
		{
			showRows();
		}
	}
	
	
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder("OptionChainTableAdapterTab[");
		result.append("m_expiry=");
		result.append(model.getExpiry());
		result.append("]");
		return result.toString();
	}
	
	
	@Override
	public void onDetach()
	{
		/* not implemented */
	}


	/**
		Reset any rows that did not complete correctly, skipping rows that are received.
	*/
	@Override
	public void resetPendingRows()
	{
		Iterator iter = rows.iterator();
		while (iter.hasNext())
		{
			OptionChainRow row = (OptionChainRow)iter.next();
			// REQUESTED rows go back to NOT_REQUESTED so they are asked for again on the next
			// request pass.
			if (row.getState() != STATE.RECEIVED)
			{
				row.setState(STATE.NOT_REQUESTED);
			}
		}
	}


	@Override
	public void updateFromRecord(final Record record)
	{
		Activity activity = owner.getActivity();
		// Without an activity the update is dropped.
		if (activity != null)
		{
			activity.runOnUiThread
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						// On the UI thread the header shows the IV label, ": " and the value, or
						// is cleared when the record has no implied volatility.
						String iv = record.getImpliedVolatility();
						if (iv != null)
						{
							TextView view = getIvHeaderView(OptionChainTableAdapter.this);
							StringBuilder value = new StringBuilder(getIvLabel());
							value.append(": ");
							value.append(iv);
							view.setText(value.toString());
						}
						else
						{
							TextView view = getIvHeaderView(OptionChainTableAdapter.this);
							view.setText("");
						}
					}
				}
			);
		}
	}


	@Override
	public void applyWhenReady()
	{
		// Reloads rows, notifies the adapters and restores the scroll position, either now or when
		// showRows first runs.
		runWhenReady
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					refreshRowsFromModel(OptionChainTableAdapter.this);
					notifyRowChanges();
					restoreScrollPosition();
				}
			}
		);
	}


	/**
		return index of first row matching the filter. -1 if none matched
	*/
	public int indexOfRow(ItemFilter filter)
	{
		int result = -1;
		// Stops at the first match, so duplicate strikes resolve to the earliest row.
		for (int i = 0; i < rows.size(); i++)
		{
			OptionChainRow row = (OptionChainRow) rows.get(i);
			if (filter.accept(row))
			{
				result = i;
				break;
			}
		}
		return result;
	}
	

	/**
		Load theme specific colors.
	*/
	public final void resolveThemeColors(Context context)
	{
		// One TypedValue serves all twelve attributes, since resolveColorAttr copies each result
		// into attrColors right away.
		TypedValue typedValue = new TypedValue();

		resolveColorAttr(context, typedValue, R.attr.buy_blue_5);
		resolveColorAttr(context, typedValue, R.attr.common_red_5);
		resolveColorAttr(context, typedValue, R.attr.buy_sell_color);
		resolveColorAttr(context, typedValue, R.attr.primary_text);
		resolveColorAttr(context, typedValue, R.attr.secondary_text);
		resolveColorAttr(context, typedValue, R.attr.buy_blue_100);
		resolveColorAttr(context, typedValue, R.attr.buy_blue_25);
		resolveColorAttr(context, typedValue, R.attr.common_red_100);
		resolveColorAttr(context, typedValue, R.attr.common_red_25);
		resolveColorAttr(context, typedValue, R.attr.combo_builder_negative_button_color);
		resolveColorAttr(context, typedValue, R.attr.table_header_bg);
		resolveColorAttr(context, typedValue, R.attr.in_the_money);
	}
	

	/**
	 * Cell adapter for one side list over the shared rows, using the option chain layout from
	 * BaseLayoutManager; rightSide holds the flag passed as isCallAdapter.
	 */
	public class SideCellAdapter extends BaseTableAdapter
	{
		public final boolean rightSide;
		public final ContractStateHost cellListener;
		public final OptionChainTableAdapter owner;
		public List rows;
		public final int totalWidth;
		public final ToggleState columnChooserHelper;
		
		public SideCellAdapter(Activity activity, int columnId, boolean isCallAdapter, OptionChainTableAdapter owner, List rows, ContractStateHost cellListener, int totalWidth)
		{
			super(activity, columnId, BaseLayoutManager.getOptionChainLayout());
			this.owner = owner;
			this.rows = rows;
			this.rightSide = isCallAdapter;
			this.cellListener = cellListener;
			this.totalWidth = totalWidth;
			// Only trading layouts get a ToggleState, checked to match the side flag; otherwise
			// null is passed to onSelectionChanged.
			columnChooserHelper = getDefaultLayout().isTradingLayout() ? new ToggleState().setChecked(isCallAdapter) : null;
		}
		
		
		@Override
		public void addFillerCell(ViewGroup parent, int used)
		{
			// Pads a row out to the side bar width: e.g. totalWidth 852, padding 16 and 700 used
			// give 136 plus getExtraWidth, 10 pixels high; a row wider than the space gets no
			// filler.
			if (parent != null)
			{
				// Counted before the filler is added, and the END_OF anchor id below is computed
				// from this count.
				int childCount = parent.getChildCount();
				int padding = horizontalPadding(parent);
				int available = totalWidth - padding;
				if (used <= available)
				{
					int fill = (available - used) + getExtraWidth();
					if (fill > 0)
					{
						View view = new View(parent.getContext());
						parent.addView(view);
						RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
						relLayoutParams.width = fill;
						relLayoutParams.height = 10;
						// placed after the last cell of the row
						relLayoutParams.addRule(RelativeLayout.END_OF, childCount + 1862861107);
					}
				}
			}
		}


		@Override
		public int computeSpareWidth(List cols, ViewGroup parent)
		{
			int result = 0;
			int padding = horizontalPadding(parent);
			int width = getTableWidth(parent.getContext()) - padding;
			int tableWidth = totalWidth - padding;
			Iterator iter = cols.iterator();
			while (iter.hasNext())
			{
				Column col = (Column)iter.next();
				width -= col.getSpan();
			}

			iter = cols.iterator();
			int colSpanWidth = 0;
			int numCols = 0;
			while (iter.hasNext())
			{
				Column col =  (Column)iter.next();
				int colWeight = col.getWeight();
				// Each term is truncated separately, so the sum can fall a few pixels short of the
				// exact share.
				colSpanWidth += colWeight * width/100;
				numCols++;
			}

			if (tableWidth > colSpanWidth)
			{
				result = (tableWidth - colSpanWidth)/numCols;
			}
			return result;
		}
		

		public OptionChainTableAdapter getOwner()
		{
			return owner;
		}
		
		
		@Override
		public ColumnBase createCellHolder(final Column column, View view, boolean countSpan)
		{
			// Option columns build their own holders with the side flag; other columns use the
			// base holder, and a ColumnSelectionListener holder also gets the cell host, the
			// toggle state and a tap handler that places an order.
			ColumnBase handler;
			if (column instanceof BaseOptionColumn)
			{
				BaseOptionColumn col = (BaseOptionColumn)column;
				handler = col.createViewHolder(view, rightSide, cellListener);
			}
			else
			{
				handler = super.createCellHolder(column, view, countSpan);
				if (handler instanceof ColumnSelectionListener)
				{
					ColumnSelectionListener listener = (ColumnSelectionListener) handler;
					listener.onColumnSelected(cellListener);
					listener.onSelectionChanged(columnChooserHelper);
					// The flag is read at tap time and becomes buyOrder.
					final WebAppColumn webColumn = (WebAppColumn)column;
					view.setOnTouchListener
					(						
						new ListRowTouchListener()
						{
							@Override
							public void onItemTapped(ListView listView, int position)
							{
								// Orders are placed only from a side list; position becomes the
								// row index and rightSide the call side.
								if (listView.getAdapter() instanceof OptionChainTableAdapter.SideCellAdapter)
								{
									boolean flagged = webColumn.isFlagged();
									OptionChainTableAdapter.this.placeOrder(position, rightSide, flagged);
								}
							}
						}
					);
				}
			}
			return handler;
		}
		
		@Override
		public void onRefresh() 
		{
			// The adapter with rightSide true sets up the header in left_scroll and the other in
			// right_scroll, matching the constructor's pairing of the left list with true.
			super.setupHeader(owner.getRootView().findViewById(rightSide?R.id.left_scroll:R.id.right_scroll));
		}

		
		@Override
		public List loadRows()
		{
			return rows;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Every row is forced to the shared rowHeight so rows line up across the three lists;
			// the profiler wraps this only with debug logging on.
			if (OptionChainDebugLog.debugEnabled)
			{
				PROFILER.start();
			}
			View view = super.getView(position, convertView, parent);
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.height = getRowHeight(OptionChainTableAdapter.this);
			if (OptionChainDebugLog.debugEnabled)
			{
				PROFILER.stop();
			}
			return view;
		}
	}
	
	/**
	 * Adapter for the strike list, built on getColumnSpecs, so its only column is StrikeColumn.
	 */
	public class CenterCellAdapter extends BaseTableAdapter
	{
		public final ContractStateHost cellListener;
		public List rowList;
		public final int totalWidth;
		
		public CenterCellAdapter(Activity activity, int listRowId, List rows, ContractStateHost cellListener, int totalWidth)
		{
			super(activity, listRowId, getColumnSpecs());
			this.rowList = rows;
			this.cellListener = cellListener;
			this.totalWidth = totalWidth;
		}


		@Override
		public ColumnBase createCellHolder(final Column column, View view, boolean isHeader)
		{
			return ((StrikeColumn)column).createViewHolder(view, cellListener);
		}

		
		/**
		 * The strike header is left as it is on refresh.
		 */
		@Override
		public void onRefresh() 
		{
		}

		@Override
		public int computeSpareWidth(List cols, ViewGroup parent)
		{
			// Same spare-width arithmetic as SideCellAdapter, measured against the strip width
			// instead of a side bar.
			int result = 0;
			int padding = horizontalPadding(parent);
			int width = getTableWidth(parent.getContext()) - padding;
			int tableWidth = totalWidth - padding;

			Iterator iter = cols.iterator();

			while (iter.hasNext())
			{
				Column col = (Column)iter.next();
				width -= col.getSpan();
			}

			iter = cols.iterator();
			int colSpanWidth = 0;
			int numCols = 0;
			while (iter.hasNext())
			{
				Column col = (Column)iter.next();
				int colWeight = col.getWeight();
				colSpanWidth += colWeight * width/100;
				numCols++;
			} 

			if (tableWidth > colSpanWidth)
			{
				result = (tableWidth - colSpanWidth)/numCols;
			}
			return result;
		} 



		@Override
		public List loadRows()
		{
			return rowList;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (OptionChainDebugLog.debugEnabled)
			{
				PROFILER.start();
			}
			View view = super.getView(position, convertView, parent);
			// Same forced row height as the side lists.
			view.getLayoutParams().height = getRowHeight(OptionChainTableAdapter.this);
			if (OptionChainDebugLog.debugEnabled)
			{
				PROFILER.stop();
			}
			return view;
		}
	}
	
	
	/**
	 * Set on the center list: each scroll event stores the first visible row as the model's
	 * selected index, which restoreScrollPosition reads, and reschedules the debounced quote
	 * request through the model's view.
	 */
	public final class QuoteScrollListener implements AbsListView.OnScrollListener
	{
		public final StrikePage model;
		
		
		public QuoteScrollListener(StrikePage model)
		{
			super();
			this.model = model;
		}


		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			model.setSelectedIndex(firstVisibleItem);
			OptionChainView tabPage = model.getView();
			if (tabPage != null)
			{
				tabPage.scheduleScrollRestore();
			}
		}


		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			OptionChainView tabPage = model.getView();
			if (tabPage != null)
			{
				tabPage.scheduleScrollRestore();
			}
			// Also reports idle state so the center list takes part in syncScrollPosition.
			syncScrollPosition(view, scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
	}	


	public final void refreshRowsFromModel()
	{
		// A previous last row with a valid strike survives the reload and is appended after the
		// model's rows; e.g. old rows A,B,X with X valid and model rows C,D give C,D,X.
		OptionChainRow lastRow = null;
		if (!rows.isEmpty())
		{
			lastRow = getLastRow();
			if (!lastRow.hasValidStrike())
			{
				lastRow = null;
			}
		}

		rows.clear();
		List newStrikes = model.getRows();
		rows.addAll(newStrikes);
		if (lastRow != null)
		{
			rows.add(lastRow);
		}

		if (!rows.isEmpty())
		{
			// Builds row 0 with the left adapter and measures it with unspecified specs (0), which
			// works before any list has an adapter.
			BaseTableAdapter adapter = (BaseTableAdapter)adapters.get(0);
			View view = adapter.getView(0, null, (ViewGroup)listViews.get(0));
			view.measure(0, 0);
			rowHeight = view.getMeasuredHeight();
		}
	}
	
	/**
	 * Static accessors through which the anonymous runnables reach this instance's fields and
	 * methods.
	 */
	public static int getRowHeight(OptionChainTableAdapter tab)
	{
		return tab.rowHeight;
	}
	
	public static TextView getIvHeaderView(OptionChainTableAdapter tab)
	{
		return tab.ivHeaderView;
	}
	
	
	public static long getLastScrollTime(OptionChainTableAdapter tab)
	{
		return tab.lastScrollTime;
	}
	
	
	public static void refreshRowsFromModel(OptionChainTableAdapter tab)
	{
		tab.refreshRowsFromModel();
	}

	public static void syncScrollPosition(OptionChainTableAdapter tab, AbsListView listView, boolean scrollStopped)
	{
		tab.syncScrollPosition(listView, scrollStopped);
	}
	
	
	public static void requestVisibleQuotes(OptionChainTableAdapter tab)
	{
		tab.requestVisibleQuotes();
	}
}
