package compliance;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import app.activity.base.ActivityHost;
import app.shared.ui.component.AccountChoicerView;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.TableAdapter;

import res.ViewIds;

/**
 * Table of account values with a header to select the account.
 */
public class AccountTable extends TableAdapter
{
	public final WatermarkOverlay watermarkOverlay;
	public final Runnable notifyChangeRunnable     = new Runnable()
	{
		@Override
		public void run()
		{
			// An index of -1 means the selection is restored from the model, not from a saved
			// backup.
			refreshSelection(-1);
			AccountTable.this.notifyDataSetChanged();
		}
	};
	public final View            rootView;
	public final AccountTableModel headerModel;
	public ViewSwitcher          viewSwitcher;
	public View                  primaryView;
	public View                  secondaryView;
	public View                  emptyView;

	public AccountTable(ActivityHost host, View rootView, AccountData model, AccountTableModel header, int tableId)
	{
		super(host, model, tableId, header);
		this.headerModel = header;
		this.rootView = rootView;

		// If the view found is not an AccountChoicerView, the overlay gets null and does not
		// follow choicer selections.
		View accountChoicer = rootView.findViewById(ViewIds.x2);
		
		watermarkOverlay = new WatermarkOverlay(rootView, accountChoicer instanceof AccountChoicerView ? (AccountChoicerView)accountChoicer : null);
	}

	@Override
	public RecordTableModel createModel(TableAdapter adapter)
	{
		return new AccountData(adapter);
	}

	public AccountData getModel()
	{
		return (AccountData) getTableModel();
	}

	/** The account data this table shows (its model). */
	public AccountData getAccountData()
	{
		return getModel();
	}

	public void clearViews()
	{
		viewSwitcher = null;
		emptyView = null;
		secondaryView = null;
		primaryView = null;
	}

	public final void refreshSelection(int backupIndex)
	{
		// Child 1 is shown when there are rows and child 0 when the table is empty. Views may be
		// unbound, so null is checked first.
		if( viewSwitcher != null)
		{
			if( getCount() > 0)
				viewSwitcher.setDisplayedChild(1);
			else
				viewSwitcher.setDisplayedChild(0);
		}

		String[] accounts = getModel().getFilter().toStringArray();

		headerModel.setAccounts(accounts);

		// If the account list has shrunk, an index past the end is reset to 0 before any restore.
		if( headerModel.getSelectedIndex() >= accounts.length)
			headerModel.restoreIndex(0);

		if( primaryView != null && emptyView != null)
		{
			// The account chooser is shown only when there is more than one account to choose
			// from.
			if( getModel().getFilter().size() > 1)
			{
				primaryView.setVisibility(View.VISIBLE);
				primaryView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				emptyView.setVisibility(View.GONE);
			}
			else
			{
				primaryView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
		if(backupIndex >= 0)
		{
			headerModel.restoreIndex(backupIndex);
		}
		else
		{
			headerModel.restoreIndex(getModel().getSelectedIndex());            
		}
		this.onRefresh();
	}

	public void refreshPendingAccount()
	{
		watermarkOverlay.onDismiss();
	}
	
	public WatermarkOverlay getPendingAccountView()
	{
		return watermarkOverlay;
	}
	
	@Override
	public void assignViewIds()
	{
		// The ids are set before super.assignViewIds runs.
		if( secondaryView != null)
			secondaryView.setId(ViewIds.ll);

		if( emptyView != null)
			emptyView.setId(ViewIds.Z6);

		super.assignViewIds();
	}

	public void setSelectedIndex(int position)
	{
		headerModel.restoreIndex(position);
	}

	@Override
	public void notifyChange()
	{
		// Table notifications can come from other threads, so view updates are posted to the UI
		// thread.
		this.runOnUi(notifyChangeRunnable);
	}

	public void bindViews(ViewSwitcher viewSwitcher, View primaryView, View emptyView)
	{
		this.viewSwitcher = viewSwitcher;
		this.primaryView = primaryView;
		// secondaryView may be null if primaryView has no such child.
		this.secondaryView = primaryView.findViewById(ViewIds.ll);
		this.emptyView = emptyView;

		if( getCount() > 0)
			this.viewSwitcher.setDisplayedChild(1);
		else
			this.viewSwitcher.setDisplayedChild(0);

		// While unbound, the ids are cleared so these views do not clash with the ids of views
		// that are bound.
		if( !bound)
		{
			if( secondaryView != null)
				secondaryView.setId(View.NO_ID);

			if( emptyView != null)
				emptyView.setId(View.NO_ID);
		}
		else
			refreshSelection(-1);
	}

	public void saveSelectedIndex()
	{
		getModel().setSelectedIndex(headerModel.getSelectedIndex());
	}

	/** The header's selected account (sub-allocation) index. */
	public int getSelectedSubAllocationIndex()
	{
		return headerModel.getSelectedIndex();
	}

	/** The header's selected account (sub-allocation) name, null while it has none. */
	public String getSubAllocationName()
	{
		int index = headerModel.getSelectedIndex();
		return index >= 0 && index < headerModel.getValues().size() ? (String) headerModel.getValues().get(index) : null;
	}

	/** Selects the header's account of this name (the names are upper case); an unknown name changes nothing. */
	public void setSubAllocation(String name)
	{
		int index = headerModel.getValues().indexOf(name);
		if( index >= 0)
			headerModel.restoreIndex(index);
	}

	/** The header's column toggled to its next account (the tap on the column title; wraps to the first). */
	public void switchColumns()
	{
		if( headerModel.hasMultipleValues())
			headerModel.restoreIndex((headerModel.getSelectedIndex() + 1) % headerModel.getValues().size());
	}

	/** The header's selection became the model's (the switch dialog or a column toggle), and the header is drawn again. */
	public void updateColumns()
	{
		saveSelectedIndex();
		refreshSelection(-1);
	}

	/** The pager swiped to this page: the header and the empty/table view follow the model again. */
	public void onSelected()
	{
		refreshSelection(-1);
	}

	/** The pager swiped away from this page: its header choice is kept in the model. */
	public void onDeselected()
	{
		saveSelectedIndex();
	}

	@Override
	public void unbindViews()
	{
		if( secondaryView != null)
			secondaryView.setId(View.NO_ID);

		if( emptyView != null)
			emptyView.setId(View.NO_ID);

		super.unbindViews();
	}

	public Runnable invalidateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			refreshSelection(-1);
			AccountTable.this.notifyDataSetInvalidated();
		}
	};

	@Override
	public void notifyInvalidated()
	{
		this.runOnUi(invalidateRunnable);
	}
}
