package compliance;

import java.util.List;

import account.FooterHost;

import accountdata.AccountDataTypes;
import accountdata.AccountListHost;
import accountdata.AccountListModel;
import accountdata.AccountPage;

import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.TableAdapter;

import app.tablemodel.ItemListHolder;
import app.tablemodel.ListModelBase;

import utils.StringVector;

/**
 * Model for the account table.
 */
public class AccountData extends RecordTableModel implements AccountListHost, FooterHost
{
	/**
	 * Holds the account state. Most methods here only pass calls on to it.
	 */
	public final AccountListModel accountListModel;

	public AccountData(TableAdapter adapter)
	{
		super(adapter, new AccountListModel.Config(AccountPage.BALANCES));

		this.accountListModel = new AccountListModel(this, true);
	}

	@Override
	public String getName()
	{
		return "AccountTableModel";
	}

	@Override
	public void reload()
	{
		accountListModel.reload();
		// The data type is set again to itself after the reload, so its side effects in
		// accountListModel run again.
		setDataType(getDataType());
	}

	@Override
	public void onDetach()
	{
		super.onClose();
		// The list model is detached after the superclass.
		accountListModel.detach();
	}

	@Override
	public void setKeyword(String keyword)
	{
		//no keyword defined for accounts
	}

	@Override
	public ListModelBase getModel()
	{
		// This model is its own list model.
		return this;
	}

	public String getSelectedKey()
	{
		return accountListModel.getSelectedKey();
	}

	public List getAccounts()
	{
		return accountListModel.getAccounts();
	}

	public void setSortOrder(AccountListModel.Order order)
	{
		accountListModel.setSortOrder(order);
	}

	public StringVector getFilter()
	{
		return accountListModel.getFilter();
	}

	/**
	 * Despite the name, this returns the same value as getDataType().
	 */
	public AccountPage getDataTypeCopy()
	{
		return accountListModel.getDataType();
	}

	public int getSelectedIndex()
	{
		return accountListModel.getSelectedIndex();
	}

	public void setFilterOrder(AccountListModel.Order filterOrder)
	{
		accountListModel.setFilterOrder(filterOrder);
	}

	public void setSelectedIndex(int selectedIndex)
	{
		accountListModel.setSelectedIndex(selectedIndex);
	}

	public void setDataType(AccountPage dataType)
	{
		accountListModel.setDataType(dataType);
	}

	public AccountPage getDataType()
	{
		return accountListModel.getDataType();
	}

	/** Starts the list model's account updates (the account screen's subscription is active). */
	public void attach()
	{
		accountListModel.attach();
	}

	/** Stops the list model's account updates (the subscription is inactive); the table model stays open. */
	public void detach()
	{
		accountListModel.detach();
	}

	/** Told when the page or the account's data type (DNW account) changes. */
	public void addAccountDataTypeListener(AccountDataTypes.AccountDataTypeListener listener)
	{
		accountListModel.addListener(listener);
	}

	public void removeAccountDataTypeListener(AccountDataTypes.AccountDataTypeListener listener)
	{
		accountListModel.removeListener(listener);
	}

	/** The notes under the table of the current page (the account summary's footer). */
	public List<FooterHost.FooterItem> getFooterItems()
	{
		return accountListModel.getFooterItems();
	}

	/** The page title's suffix: the selected sub-allocation, none for the top level account (index 0). */
	public String getSuffix()
	{
		return getSelectedIndex() > 0 ? getSelectedKey() : null;
	}

	@Override
	public ItemListHolder getAdapterModel()
	{
		return super.getHolder();
	}
}
