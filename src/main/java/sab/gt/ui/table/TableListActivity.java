/*
 * Base activity that owns one table view, either a ListView or a RecyclerView found through the
 * subclass's listId, and connects it to the subclass's TableController. The view is looked up
 * lazily, in onResumeGuarded or on the first getter call, and is then cached. bindTable picks the
 * list or recycler form depending on which one was found, sets the controller as the adapter and
 * reloads it. unbindTable releases the controller.
 */
package sab.gt.ui.table;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.ActivityHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.table.TableController;
import app.shared.ui.table.RecyclerTableAdapter;
import app.shared.ui.table.BaseTableAdapter;

/**
 * Базовое Activity для Activity который содержит ListView
 *
 */
public abstract class TableListActivity<T extends BaseSubscription,U extends ActivityHost>  extends BaseSingleFragmentActivity<U>{
	
	public void bindTable(){
		if(m_list != null){
			// bindTable reads the cached fields without looking the view up, so it binds nothing
			// if called before onResumeGuarded or a getter has run initList.
			bindTable(m_list, adapter());
		}
		else if(m_recyclerView != null){
			bindTable(m_recyclerView, adapter());
		}
	}
	
	public void unbindTable() {
		unbindTable(adapter());
	}	

	public void unbindTable(TableController adapter) {
		adapter.release();
	}
	
	public void bindTable(ListView list, TableController adapter) {
		// The cast requires a controller given with a ListView to be a BaseTableAdapter, and one
		// given with a RecyclerView to be a RecyclerTableAdapter; a mismatch throws
		// ClassCastException.
		list.setAdapter((BaseTableAdapter) adapter);
		adapter.reload();
	}
	
	public void bindTable(RecyclerView recyclerView, TableController adapter) {
		recyclerView.setAdapter((RecyclerTableAdapter) adapter);
		adapter.reload();
	}
	
	private void initList() {
	    View view = findViewById(listId());
	    
	    if (view instanceof ListView) {
	    	m_list = (ListView)view;
	    } else if (view instanceof RecyclerView) {
	    	m_recyclerView = (RecyclerView)view;
	    }
	}
	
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
	
	@Override
	public void onResumeGuarded() {
		super.onResumeGuarded();
		
		if (m_list == null && m_recyclerView == null)
			initList();
	}
	
	// -------------------------------------------------------------------------
	
	private ListView m_list = null;
	private RecyclerView m_recyclerView = null;
}
