/*
 * Fragment counterpart of the table base activity: it finds the ListView or RecyclerView named by
 * listId, binds it to the subclass's TableController and releases the controller on unbind. Unlike
 * the activity, bindTable goes through the getters, which look the view up on first use. The
 * cached views are cleared in onDestroyViewGuarded, so a recreated view hierarchy is looked up
 * afresh.
 */
package sab.gt.ui.table;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.activity.base.BaseFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.table.TableController;
import app.shared.ui.table.RecyclerTableAdapter;
import app.shared.ui.table.BaseTableAdapter;

/**
 * Базовое Fragment для Fragment который содержит ListView
 *
 */
public abstract class TableListFragment<T extends BaseSubscription>  extends BaseFragment<T>{
	
	// -------------------------------------------------------------------------
		
	public void bindTable(){		
		ListView list = getList();
		if(list != null){
			bindTable(list, adapter());
		}
		else{
			RecyclerView recyclerView = getRecyclerView();
			if(recyclerView != null)
				bindTable(recyclerView, adapter());
		}
	}
	
	// -------------------------------------------------------------------------
	
	public void unbindTable() {
		// Only the ListView reference is cleared here, and a cached RecyclerView stays until
		// onDestroyViewGuarded. With both references null, the next getter call looks the view up
		// again.
		m_list = null;
		
		unbindTable(adapter());
	}

	// -------------------------------------------------------------------------
	
	public void unbindTable(TableController adapter) {
		adapter.release();
	}
	
	// -------------------------------------------------------------------------
	
	public void bindTable(ListView list, TableController adapter) {
		list.setAdapter((BaseTableAdapter) adapter);
		adapter.reload();
	}
	
	public void bindTable(RecyclerView recyclerView, TableController adapter) {
		recyclerView.setAdapter((RecyclerTableAdapter) adapter);
		adapter.reload();
	}
	
	// -------------------------------------------------------------------------
	
	public abstract int listId();
	
	public abstract TableController adapter();
	
	// -------------------------------------------------------------------------
	
	public ListView getList(){
		if(m_list == null && m_recyclerView == null)
			initList();
		return m_list;
	}
	
	public RecyclerView getRecyclerView() {
		if(m_list == null && m_recyclerView == null)
			initList();
		return m_recyclerView;
	}
	
	// -------------------------------------------------------------------------
	
	public View initList() {
	    // If the found view is neither type, both references stay null, so each later getter call
	    // repeats this lookup. The view is returned either way.
	    View view = findViewById(listId());
	    
	    if (view instanceof ListView) {
	    	m_list = (ListView)view;
	    } else if (view instanceof RecyclerView) {
	    	m_recyclerView = (RecyclerView)view;
	    }
	    
	    return view;
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public void onDestroyViewGuarded() {
		// Clearing the references keeps views from the destroyed hierarchy from being bound again
		// and lets them be collected.
		m_list = null;
		m_recyclerView = null;
		
		super.onDestroyViewGuarded();
	}
	
	// -------------------------------------------------------------------------
	
	private ListView m_list = null;
	private RecyclerView m_recyclerView = null;
}
