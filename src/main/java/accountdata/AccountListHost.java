package accountdata;

import app.tablemodel.ItemListHolder;
import app.tablemodel.ListModelBase;

/**
 * A table of the account screen's list of accounts (compliance.AccountData): its name, reloading,
 * detaching, the keyword filter and the models the table binds.
 */
public interface AccountListHost {

	String getName();

	void reload();

	void onDetach();

	void setKeyword(String keyword);

	ListModelBase getModel();

	ItemListHolder getAdapterModel();
}
