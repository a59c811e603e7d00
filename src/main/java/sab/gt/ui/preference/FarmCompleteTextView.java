/*
 * An auto-complete field for picking a server host. init builds the suggestion list once: the
 * production hosts, plus nightly and internal hosts in admin mode or a dev build, or plus only
 * nightly hosts when that debug setting is on. FarmAdapter shows each host by display name and
 * filters by substring on host or display name. Choosing a suggestion writes the host, not the
 * display name, into the field. Because enoughToFilter always returns true, suggestions appear
 * even for an empty field, and a click opens the list.
 */
package sab.gt.ui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.BaseConnectLogic.HostEntry;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import app.shared.persistent.AppConfig;

import utils.DebugSettings;

/**
 * Подсказка для имен ферм в EditText
 *
 */
public class FarmCompleteTextView extends AppCompatAutoCompleteTextView {
	public FarmCompleteTextView(Context context) {
		super(context);
		init();
	}
	
	public FarmCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public FarmCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	// -------------------------------------------------------------------------

	@Override
	public boolean enoughToFilter() {
		// With nothing typed the constraint is empty, and FarmFilter then returns every host, so
		// the dropdown lists all of them.
		return true;
	}

	// -------------------------------------------------------------------------
	
	public void init() {
		// Copied into a new list so the addAll calls below do not change the shared constant.
		List<HostEntry> hosts = new ArrayList<>(BaseConnectLogic.PRODUCTION_HOSTS);
		
		// В администраторском режиме или в dev-сборке включаем тестовые и внутренние хосты
		if (DebugSettings.getInstance().isAdminMode() || AppConfig.instance.getDevBuild()) {
			hosts.addAll(BaseConnectLogic.NIGHTLY_HOSTS);
			hosts.addAll(BaseConnectLogic.INTERNAL_HOSTS);
		}
		// Иначе тестовые хосты только, если явно указано настройками
		else if (DebugSettings.getInstance().isNightlyHostsEnabled())
			hosts.addAll(BaseConnectLogic.NIGHTLY_HOSTS);
		
		setAdapter(new FarmAdapter(getContext(), android.R.layout.simple_list_item_1, hosts));
		
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, final View clickedView, final int position, final long id) {
				HostEntry selected = (HostEntry) parent.getAdapter().getItem(position);
				// The item is read from the adapter rather than the original list because position
				// refers to the currently filtered list.
				setText(selected.getHost());			
			}
		});
				
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard keeps a tap from re-requesting a dropdown that is already open.
				if (!isPopupShowing()) 
					showDropDown();				
			}
		});
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {		
		// When Back is pressed while suggestions show, only the keyboard is hidden and the key is
		// consumed. If the hide request reports no change, the key falls through so the default
		// handling can close the popup.
		if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShowing()) {
	        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        if (imm != null) {
	        	if (imm.hideSoftInputFromWindow(findFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS))
	        		return true;
	        }
	    }
	     
		return super.onKeyPreIme(keyCode, event);
	}
	
	// -------------------------------------------------------------------------

	public static class FarmAdapter extends ArrayAdapter<HostEntry> {
		public FarmAdapter(Context context, int resourceId, List<HostEntry> items) {
			// The field id 0 makes the base class treat the whole row as a TextView, and getView
			// below follows the same rule with its own binding.
			super(context, resourceId, 0, items);
			this.resourceId = resourceId;
			inflater = LayoutInflater.from(context);
			// Both fields start as the same list. publishResults only reassigns items, so allItems
			// keeps the full set for every later filter pass.
			allItems = items;
			this.items = items;
		}

		public class FarmFilter extends Filter {			
			@Override
			public FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// Example: the constraint " NiGhT " becomes "night" and matches any host whose
				// name or display name contains it in any letter case.
				String constraintString = constraint.toString().toLowerCase().trim();
				List<HostEntry> filteredItems = new ArrayList<>();
				if (CoreUtils.isEmpty(constraintString)) {
					filteredItems.addAll(allItems);
				} else {
					for (HostEntry host : allItems) {
						if (host.getHost().toLowerCase().contains(constraintString)
								|| host.getDisplayName().toLowerCase().contains(constraintString)
								) {
							filteredItems.add(host);
						}
					}				
				}
				
				results.count = filteredItems.size();
				results.values = filteredItems;

				return results;
			}

			@Override
			public void publishResults(CharSequence constraint, FilterResults results) {
				if (results.values == null || !(results.values instanceof List))
					return;
				
				items = (List<HostEntry>) results.values;
				// An empty result invalidates the data set, telling the dropdown there is nothing
				// to show rather than that the list merely changed.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}			
		}
		
		@Override
		public FarmFilter getFilter() {
			if (filter == null)
				filter = new FarmFilter();
			
			return filter;
		}

		@Override
		public HostEntry getItem(int position) {
			// Uses the filtered list; before any filtering it holds all items.
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    View view = convertView;
		    if (view == null) {
		        view = inflater.inflate(resourceId, parent, false);
		    }
		    
		    TextView textView;
		    
		    try {
		        // The row layout must itself be a TextView; anything else is reported as a
		        // configuration error.
		        textView = (TextView) view;
		    } catch (ClassCastException e) {
		        throw new IllegalStateException("FarmAdapter requires the resource ID to be a TextView", e);
		    }
		    
		    final HostEntry item = getItem(position);
		    if (item != null) {
		        textView.setText(item.getDisplayName());
		    }
		    
		    return view;
		}
		
		public FarmFilter filter;
		public List<HostEntry> items;
		public final List<HostEntry> allItems;
		public final int resourceId;
		public final LayoutInflater inflater;
	}
}
