/*
 * Manages the list of quote page tabs: rows can be checked and removed, dragged into a new order,
 * or extended through the watchlist library screen. openTabEditPage passes page ids or names as
 * extras, fillAdapter resolves each one against the user config into a QuotesPageItem, and
 * saveWatchlists writes the edited order back and remaps the active page index. Leaving the screen
 * goes through navigateAway, which holds the pending action in m_navigateAway while the
 * save/discard dialog (id 4) is shown; m_finishNavigate then runs it. m_resultData carries the
 * modified-content array across recreation and back to the caller.
 */
package sab.gt.activity.quotes.edit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.client.SubscriptionManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import control.AllowedFeatures;
import control.Control;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.activity.base.CollapseController;
import app.activity.base.Describable;
import app.activity.quotes.QuotesSubscription;
import sab.gt.activity.fenlemex.WatchlistLibraryWebAppActivity;
import sab.gt.activity.fenlemex.WatchlistLibraryWebAppSubscription;
import sab.gt.app.R;
import app.compat.AndroidResources;
import app.galmeria.NavigateAwayListener;
import app.shared.activity.base.ActivityEventHandler;
import app.shared.persistent.QuotePagePersistentItem;
import app.shared.ui.table.Checkable2;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;
import app.user.WatchlistUtils;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;

import utils.MessageUtils;

public class QuoteTabEditActivity extends BasePageEditActivity2<QuotesPageItem> implements NavigateAwayListener, ConfigMenuProvider {
	
	/**
	 * Built in fillAdapter and replaced by a new instance whenever reloadAdapter runs.
	 */
	private TabEditAdapter m_adapter; 
	/**
	 * Set when checked rows are removed and cleared after a save; isChanged combines it with
	 * isOrderChanged.
	 */
	private boolean m_dataEdited;
	private View m_deleteTool;
	/**
	 * Action waiting on the save dialog; m_finishNavigate runs it once and then clears it.
	 */
	private Runnable m_navigateAway;
	/**
	 * String array taken from the last save result, restored from saved state or launch extras,
	 * and forwarded to the library screen and to the caller.
	 */
	private String[] m_resultData;
	
	private static final String TITLE = AndroidResources.getString(R.string.MANAGE_TABS);
	private static final String SELECTED_TITLE = AndroidResources.getString(R.string.SELECTED);
	
	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		super.onCreateGuarded(savedInstanceState);
		// With no saved state, the launch extras are read instead, so both the flag and the array
		// can come from either source.
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}
		if (savedInstanceState != null) {
			m_dataEdited = savedInstanceState.getBoolean("sab.gt.form.quotes.quotesPageContentModifiedFlag", false);
			m_resultData = savedInstanceState.getStringArray("sab.gt.form.quotes.quotesPageContentModified");
		}
		View tb = getTwsToolbar();
		if (tb != null) {
			m_deleteTool = tb.findViewById(R.id.deleteTool);
			if (m_deleteTool != null) {
				m_deleteTool.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						handleDeleteClick();
					}
				});
			}
		}
		
		FloatingActionButton addButton = findViewById(R.id.add_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With rows checked, dialog 160 asks for confirmation first; its OK action resets
				// the title through notifyActivityInt(0) and then navigates.
				if(isMarkedToDelete()){
					showDialog(160);
				}else{
					navigateToWatchListLibrary();
				}
			}
		});
		// The same cache-manager flag makes TabEditAdapter append a placeholder row, so the button
		// and that row appear together.
		BaseUIUtil.setVisibleOrGone(addButton, Control.getInstance().getCacheManager().isAddButtonEnabled());
	}

	public static String[] constructPageListItems() {
		return constructPageListItems(WatchlistUtils.getUserConfig().getQuotePages());
	}
	
	public static void openTabEditPage(Activity activity) {
		Intent i = new Intent(activity, QuoteTabEditActivity.class);
		i.putExtra("sab.gt.form.quotes.quotesPageContent", constructPageListItems());
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The caller receives the outcome under RequestCodes.EDIT_TABS; m_resultData is attached
		// only when a save produced it.
		activity.startActivityForResult(i, RequestCodes.EDIT_TABS);
	}
	
	@Override
	public void onSaveAndExit(Intent intent) {
		if (intent == null) {
			intent = new Intent();
		}
		// Writes the pages before the base class handles exit with the non-null intent.
		saveWatchlists();
		super.onSaveAndExit(intent);
	}

	private void handleDeleteClick() {
		// Keeps only unchecked rows, and any dropped row marks the data edited; with no selection
		// nothing happens. Example: A(checked), B, C(checked) leaves [B] and sets m_dataEdited.
		if (getSelectedRowCount() > 0) { 
			ArrayList<QuotesPageItem> result = new ArrayList<QuotesPageItem>();
			ArrayList all = m_adapter.getRows();
			for (int i = 0; i < all.size(); i++) {
				QuotesPageItem item = (QuotesPageItem) all.get(i);
				if (!item.isChecked()) {
					result.add(item);
				} else {
					m_dataEdited = true;
				}
			}
			notifyWithRows(result);
		} 
	}

	private void navigateToWatchListLibrary() {
		// Goes through navigateAway so unsaved edits prompt first; the library is started only
		// when the collapse reports true, stopping at a library or Describable activity.
		navigateAway(new Runnable() {
			@Override
			public void run() {
				CollapseController.getInstance().collapseToWithCallback(QuoteTabEditActivity.this, 
						WatchlistLibraryWebAppActivity.class, new ActivityEventHandler() {
					@Override
					public void onCollapsed(Activity activity, boolean isCollapse) {
						if(isCollapse){
							Intent intent = WatchlistLibraryWebAppActivity.createIntent(QuoteTabEditActivity.this, 
									WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_MANAGE_TABS, null);
							
							if (m_resultData != null) {
								intent.putExtra("sab.gt.form.quotes.quotesPageContentModified", m_resultData);
							}
							startActivityForResult(intent, RequestCodes.WATCHLIST_LIBRARY);
							return ;
						}
					}
					
					@Override
					public boolean shouldStopAt(Activity a) {
						return (a instanceof WatchlistLibraryWebAppActivity ||
							    a instanceof Describable);
					}
				});
			}
		});		
	}

	//Reload the tab list after returning from the watchlist library screen
	@Override 
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
		// Rebuilds the tab list from config before the base class handles the result.
		if(requestCode == RequestCodes.WATCHLIST_LIBRARY){
			reloadAdapter();
		}
		super.onActivityResultGuarded(requestCode, resultCode, data);
	}
	
	private void notifyActivityInt(int selectedRowCount) {
		// Two selected rows give "2 " followed by the SELECTED string; zero restores TITLE and
		// hides the delete tool.
		getTwsToolbar().setTitleText(selectedRowCount > 0 ? selectedRowCount + " " + SELECTED_TITLE : TITLE);
		if (m_deleteTool != null) {
			m_deleteTool.setVisibility(selectedRowCount > 0 ? View.VISIBLE : View.GONE);
		}
		handleToolBarUIForSelection(selectedRowCount > 0);
	}

	/**
	 * Looks up by id, ignoring case, first, then falls back to name equality, matching
	 * constructPageListItems, which emits the id or else the name; returns null if neither
	 * matches.
	 */
	private static QuotePagePersistentItem constructFromPageName(String pageName) {
		List<QuotePagePersistentItem> all = WatchlistUtils.getUserConfig().getQuotePages();
		QuotePagePersistentItem item = null;
		for (Iterator<QuotePagePersistentItem> it = all.iterator(); it.hasNext();) {
			QuotePagePersistentItem i = it.next();
			if (MessageUtils.equalsIgnoreCaseSafe(i.getId(), pageName)) {
				item = i;
				break;
			}
		}
		
		if (item == null) {
			//fall back to matching by page name
			for (Iterator<QuotePagePersistentItem> it = all.iterator(); it.hasNext();) {
				QuotePagePersistentItem i = it.next();
				if (CoreUtils.stringsEqual(i.getName(), pageName)) {
					item = i;
					break;
				}
			}
		}
		return item;
	}

	private int getSelectedRowCount() {
		int result = 0;
		ArrayList<Checkable2> all = m_adapter.getRows();
		int size = all.size();
		for (int i = 0; i < size; i++) {
			Checkable2 item = all.get(i);
			if (item.isChecked()) {
				result++;
			}
		}
		return result;
	}

	/**
	 * The adapter's own list is refilled in place, then the title and delete tool are refreshed
	 * for the new selection.
	 */
	private void notifyWithRows(ArrayList<QuotesPageItem> result) {
		m_adapter.getRows().clear();
		m_adapter.getRows().addAll(result);
		m_adapter.notifyDataSetChanged();
		notifyActivity();
	}

	@Override
	public int customTitleLayoutId() {
		return R.layout.window_title_quote_edit_tools;
	}
	
	@Override
	public int contentRes() {
		return R.layout.tab_editor;
	}

	@Override
	public void fillAdapter(Bundle savedInstanceState, String intentData, String[] pageItems, boolean[] pageItemState) {
		ArrayList<QuotesPageItem> result;
		if (pageItems == null) {
			result = new ArrayList<QuotesPageItem>();
		} else {
			result = new ArrayList<QuotesPageItem>(pageItems.length);
			for (int i = 0; i < pageItems.length; i++) {
				if (pageItems[i] == null) {
					continue;
				}
				QuotesPageItem item = new QuotesPageItem(constructFromPageName(pageItems[i]), pageItemState != null && pageItemState[i]);
				result.add(item);
			}
		}
		m_adapter = new TabEditAdapter(result, this);
		
	}

	@Override
	public QuoteEditTouchCallback itemMoveCallback() {
		return new QuoteEditTouchCallback(adapter());
	}

	@Override
	public boolean supportsTheming() {
		return true;
	}
	
	@Override
	public QuoteEditAdapter adapter() {
		return m_adapter;
	}

	@Override
	public String loggerName() {
		return "QuoteTabEditActivity";
	}
	

	
	/**
	 * When the add button is enabled, one extra trailing position is added beyond the real rows;
	 * it has view type 1 and uses the fab_placeholder layout.
	 */
	public static class TabEditAdapter extends QuoteEditAdapter {

		public TabEditAdapter(ArrayList rows, AdapterListener l) {
			super(rows, l);
		}

		@Override
		public QuoteEditViewHolder onCreateViewHolder(ViewGroup parent, int i) {
			if(i == 1) {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fab_placeholder, parent, false);
				return new QuoteEditViewHolder(v, getListener());
			}else{
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.quote_edit_row_layout, parent, false);			
				return new TabRowViewHolder(v, getListener());
			}
		}
	
		//prevent drag of additional placeholder
		@Override
		public void onRowMoved(int from, int to) {
			// A drop onto the placeholder lands on the last real row instead. Example: three rows
			// plus placeholder give a count of 4, so a move to 3 becomes a move to 2.
			if (Control.getInstance().getCacheManager().isAddButtonEnabled() && to == getItemCount()-1) {
				super.onRowMoved(from, to-1);
			}else {
				super.onRowMoved(from, to);
			}
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder itemViewHolder, int i) {
			QuoteEditViewHolder holder = (QuoteEditViewHolder) itemViewHolder; 
			bindRow(holder, i);
		}
		
		@Override
		public int getItemViewType(int position) {
			return Control.getInstance().getCacheManager().isAddButtonEnabled() && (position == getItemCount()-1) ? 1 : 0 ;
		}
	
		@Override
		public int getItemCount() {
			return Control.getInstance().getCacheManager().isAddButtonEnabled() ? super.getItemCount() + 1	: super.getItemCount();
		}
	
		public void bindRow(QuoteEditViewHolder holder, int pos) {
			// The placeholder position has no backing row, so it is left unbound.
			if(!Control.getInstance().getCacheManager().isAddButtonEnabled() || pos < getItemCount()-1) {
				holder.bind(getRowAt(pos));
			}
		}
	
		@Override 
		public void onBindHolder(int pos, QuoteEditViewHolder holder) {
			//do nothing
		}
		
		public class TabRowViewHolder extends QuoteEditViewHolder {
			
			public CheckBox checkBox;
			public TextView descriptionView;
			public TextView symbolView;
			
			public TabRowViewHolder(View v, AdapterListener l) {
				super(v, l);
				symbolView = (TextView) v.findViewById(R.id.SYMBOL);
				descriptionView = (TextView) v.findViewById(R.id.DESCRIPTION);
				checkBox = (CheckBox) v.findViewById(R.id.check_id);
			}

			@Override
			public void bind(Checkable2 cItem) {
				bindItem((QuotesPageItem)cItem);
			}
			
			@Override
			public void onRowClicked(Checkable2 item) {
				toggleSelection((QuotesPageItem)item);
			}
			
			public void bindItem(QuotesPageItem item) {
				super.bind(item);
				symbolView.setText(item.getDisplayName());
				descriptionView.setText(item.getSubtitle());
				checkBox.setChecked(item.isChecked());
			}
			
			public void toggleSelection(QuotesPageItem item) {
				// Base click handling runs first, then the checkbox is flipped to match.
				super.onRowClicked(item);
				checkBox.setChecked(!checkBox.isChecked());
			}

		}

	}

	@Override
	public boolean isChanged() {
		return m_dataEdited || isOrderChanged();
	}
	
	public boolean isMarkedToDelete() {
		// Uses getRow with a null check, and returns at the first checked row rather than counting
		// them all.
		int totalCount = adapter().getRowCount();
		for(int i = 0; i < totalCount; i++) {
			Checkable2 item = getRow(i);
			if (item != null && item.isChecked()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean configItemsPresent() {
		return AllowedFeatures.configMenuAllowed();
	}
	
	@Override
	public void navigateAway(Runnable runnable) {
		// Stores the action and shows the prompt only when there are changes and confirmation is
		// required; otherwise a non-null action runs at once.
		if (isChanged() && needSaveConfirmation()) {
			m_navigateAway = runnable;
			showDialog(4);
		} else {
			if (runnable != null) {
				runnable.run();
			}
		}
	}

	/**
	 * Shared by both the Save and Discard buttons of dialog 4; removeDialog drops the cached
	 * dialog, so it is built fresh next time.
	 */
	private final Runnable m_finishNavigate = new Runnable() {
		
		@Override
		public void run() {
			if (m_navigateAway != null) {
				m_navigateAway.run();
				m_navigateAway = null;
			}
			removeDialog(4);
		}
	};

	@Override
	public void onBackPressedSecured() {
		// RESULT_OK with the modified array is set only if a save produced one; otherwise the
		// screen finishes without setting a result.
		navigateAway(new Runnable() {
			@Override
			public void run() {
				if (m_resultData != null) {
					Intent intent = new Intent();
					intent.putExtra("sab.gt.form.quotes.quotesPageContentModified", m_resultData);
					setResult(Activity.RESULT_OK, intent);
				}	
				finish();
			}
		});
	}
	
	@Override
	public final void notifyActivity() {
		notifyActivityInt(getSelectedRowCount());
	}
	
	private void saveWatchlists() {
		// Collects pages in display order and unchecks every row along the way.
		List<QuotePagePersistentItem> allPages = new ArrayList<QuotePagePersistentItem>();
		int size = m_adapter.getRowCount();
		for(int i = 0; i < size; i++) {
			allPages.add(((QuotesPageItem) m_adapter.getRowAt(i)).getPage());
			getRow(i).setChecked(false);
		}
		
		List<QuotePagePersistentItem> oldPages = WatchlistUtils.getUserConfig().getQuotePages();
		int activeIndex = WatchlistUtils.getUserConfig().getQuotePageIndex();
		// The active page is followed to its new position. Example: old [A,B,C] with index 1 (B)
		// and new [C,B] gives 1; if B was deleted, indexOf returns -1 and the index becomes 0. An
		// out-of-range old index is left as is, and the controller is not reloaded.
		boolean remapped = activeIndex < oldPages.size();
		if (remapped) {
			QuotePagePersistentItem activePage = oldPages.get(activeIndex);
			int newIndex = allPages.indexOf(activePage);
			WatchlistUtils.getUserConfig().setQuotePageIndex(newIndex == -1 ? 0 : newIndex);
		}
		WatchlistUtils.getUserConfig().saveQuotePages(allPages, null);
		if (remapped) {
			QuotesSubscription qc = SubscriptionManager.getQuotesController();
			if (qc != null) {
				qc.reloadPages(false);
			}
		}
		// Resets the order baseline to what was saved, so isChanged is false afterwards.
		String[] oldArray = constructPageListItems(allPages);
		originalOrder(oldArray);
		m_dataEdited = false;
	}

	@Override
	public void setResultIntentOnSave(Intent resultIntent) {
		super.setResultIntentOnSave(resultIntent);
		// Picks the modified array out of the result intent filled in by the base class.
		m_resultData = resultIntent.getStringArrayExtra("sab.gt.form.quotes.quotesPageContentModified");
	}

	
	@Override
	public Dialog onCreateDialog(final int id) {
		// Id 160 comes from the add button while rows are selected; id 4 is the save-changes
		// prompt from navigateAway.
		if (id == 160) {
			return BaseUIUtil.createOkDialog(this, R.string.TABS_SELECTION_RESET_CONFIRM, new Runnable() {
				@Override public void run() {
					notifyActivityInt(0);
					navigateToWatchListLibrary();
				}
			}, null);
		} else if (id == 4) {
			return BaseUIUtil.createDialogWithoutCount(this,
				AndroidResources.getString(R.string.SAVE_CHANGES), R.string.SAVE,
				R.string.DISCARD, new Runnable() {
				@Override
				public void run() {
					saveWatchlists();
					// Saves, records the result array, then continues the pending navigation.
					setResultIntentOnSave(new Intent());
					m_finishNavigate.run();
				}
			}, m_finishNavigate);
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onSaveInstanceStateGuarded(Bundle outState) {
		super.onSaveInstanceStateGuarded(outState);
		// Stores isChanged() rather than m_dataEdited, so a pending reorder survives recreation as
		// the edited flag.
		outState.putBoolean("sab.gt.form.quotes.quotesPageContentModifiedFlag", isChanged());
		if (m_resultData != null) {
			outState.putStringArray("sab.gt.form.quotes.quotesPageContentModified", m_resultData);
		}
	}
	
	private void reloadAdapter(){
		// Reloads from the current config and resets the original order, so the fresh list is not
		// counted as reordered.
		String[] items = constructPageListItems();
		fillAdapter(null, null, items, null);
		adapter().notifyDataSetChanged();
		originalOrder(items);
	}

	public static String[] constructPageListItems(List<QuotePagePersistentItem> pages) {
		String[] result = new String[pages.size()];
		for (int i = 0; i < pages.size(); i++) {
			QuotePagePersistentItem p = pages.get(i);				
			// Prefers a non-empty id and falls back to the name; constructFromPageName resolves
			// entries in the same order.
			result[i] = CoreUtils.isNotEmpty(p.getId()) ? p.getId() : p.getName();
		}
		return result;
	}
	
}
