package accountdata;

import accountview.AccountLine;
import account.Account;
import account.AccountAnnotateData;
import account.AccountItemList;
import account.AccountListCallback;
import account.AccountListener;
import account.AccountSummaryResponse;
import account.FooterHost;

import control.Control;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

import shared.app.BaseTwsPlatform;

import app.tablemodel.ItemListHolder;
import app.tablemodel.ItemVector;
import app.tablemodel.ListModelBase;

import utils.MessageUtils;
import utils.ObjectVector;
import utils.StringVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The account screen's table state (compliance.AccountData): per page the columns (the account
 * and its sub-allocations) with their name/value rows, loaded with Control.requestAccountUpdate for
 * the current account; the table shows the selected column of the shown page. The rows live in the
 * table model's holder (Config), which the host hands back as its adapter model.
 */
public class AccountListModel {

	/** Order of the rows (by name) or of the columns (by title). */
	public enum Order { NONE, ASCENDING, DESCENDING }

	/** The holder the table model reads: the selected column's rows of the shown page. */
	public static class Config extends ItemListHolder {
		private final Map<AccountPage, PageData> cache = new HashMap<>();
		private PageData current;

		public Config(AccountPage initial) {
			current = new PageData(initial);
			cache.put(initial, current);
		}

		@Override
		public ItemVector getItems() {
			return current.getItems();
		}

		PageData current() {
			return current;
		}

		void select(AccountPage page) {
			PageData data = cache.get(page);
			if (data == null) {
				data = new PageData(page);
				cache.put(page, data);
			}
			current = data;
		}

		void put(PageData data) {
			cache.put(data.page, data);
			if (current.page == data.page) {
				current = data;
			}
		}
	}

	/** One page's reply: the column titles, each column's rows, the listed accounts and the title. */
	static final class PageData {
		final AccountPage page;
		final StringVector columns = new StringVector();
		final List<ItemVector> rows = new ArrayList<>();
		final List<AccountSummaryResponse.AccountEntry> accounts = new ArrayList<>();
		int selectedIndex;
		String title;

		PageData(AccountPage page) {
			this.page = page;
		}

		ItemVector getItems() {
			return selectedIndex < rows.size() ? rows.get(selectedIndex) : new ItemVector();
		}

		String selectedKey() {
			return selectedIndex < columns.size() ? columns.getItem(selectedIndex) : null;
		}
	}

	private final AccountListHost host;
	private final boolean keepSelection;
	private final Config config;
	private final List<AccountDataTypes.AccountDataTypeListener> listeners = new CopyOnWriteArrayList<>();
	private Order sortOrder = Order.NONE;
	private Order filterOrder = Order.NONE;
	private volatile Account account;

	private final AccountListener accountListener = new AccountListener() {
		@Override
		public void accountSelected(Account acct) {
			BaseTwsPlatform.post(AccountListModel.this::reload);
		}
	};

	public AccountListModel(AccountListHost host, boolean keepSelection) {
		this.host = host;
		this.keepSelection = keepSelection;
		// The host's table model was built with this model's Config as its holder.
		this.config = (Config) host.getAdapterModel();
	}

	/** Starts following the current account and loads the shown page. */
	public void attach() {
		Control.getInstance().addAccountListener(accountListener);
		reload();
	}

	/** Stops following the account; replies still in flight are dropped. */
	public void detach() {
		Control.getInstance().removeAccountListener(accountListener);
		account = null;
	}

	/** Requests the shown page for the current account. */
	public void reload() {
		final Account acct = Control.getInstance().getCurrentAccount();
		account = acct;
		if (acct == null) {
			MessageUtils.logError("AccountListModel.reload: no current account");
			return;
		}
		final AccountPage page = config.current().page;
		Control.getInstance().requestAccountUpdate(acct, page.getId(), new AccountListCallback() {
			@Override
			public void onError(String error) {
				MessageUtils.logError("AccountListModel: " + error);
			}

			@Override
			public void onAccounts(AccountSummaryResponse res) {
				if (acct != account) {
					return;
				}
				final PageData data = parse(page, res);
				BaseTwsPlatform.post(() -> apply(data));
			}
		});
	}

	private PageData parse(AccountPage page, AccountSummaryResponse res) {
		PageData data = new PageData(page);
		ObjectVector cols = res.getTable();
		for (int i = 0; i < cols.size(); i++) {
			AccountItemList col = (AccountItemList) cols.elementAt(i);
			ObjectVector in = col.getItems();
			ItemVector out = new ItemVector(in.size());
			for (int j = 0; j < in.size(); j++) {
				ApiMessage item = (ApiMessage) in.elementAt(j);
				out.add(new AccountLine(FieldTags.ITEM_NAME.extract(item), FieldTags.ITEM_VALUE.extract(item),
						AccountAnnotateData.fromSource(item)));
			}
			data.columns.add(col.getFirstValue());
			data.rows.add(out);
		}
		data.accounts.addAll(res.getEntries());
		data.title = res.getName();
		return data;
	}

	private void apply(PageData data) {
		PageData old = config.cache.get(data.page);
		// A kept selection follows the column's title into the new reply.
		if (keepSelection && old != null) {
			String key = old.selectedKey();
			int index = key != null ? data.columns.indexOf(key) : -1;
			data.selectedIndex = index >= 0 ? index : 0;
		}
		sortRows(data);
		sortColumns(data);
		config.put(data);
		host.getModel().refreshAll();
		if (data == config.current()) {
			notifyDataType();
		}
	}

	public String getSelectedKey() {
		return config.current().selectedKey();
	}

	/** The accounts the shown page's reply lists (id, alias, type). */
	public List getAccounts() {
		return config.current().accounts;
	}

	public void setSortOrder(Order order) {
		sortOrder = order;
		sortRows(config.current());
		host.getModel().refreshAll();
	}

	public void setFilterOrder(Order order) {
		filterOrder = order;
		sortColumns(config.current());
		host.getModel().refreshAll();
	}

	/** The column titles (account and sub-allocations) the header lists. */
	public StringVector getFilter() {
		return config.current().columns;
	}

	public AccountPage getDataType() {
		return config.current().page;
	}

	/** Shows the page (its cached rows at once) and tells the listeners; another page than the shown one is loaded. */
	public void setDataType(AccountPage page) {
		if (page == null) {
			return;
		}
		boolean changed = page != config.current().page;
		config.select(page);
		host.getModel().refreshAll();
		for (AccountDataTypes.AccountDataTypeListener l : listeners) {
			l.onPageChanged(page);
		}
		if (changed) {
			reload();
		}
	}

	public int getSelectedIndex() {
		return config.current().selectedIndex;
	}

	public void setSelectedIndex(int index) {
		PageData data = config.current();
		if (index >= 0 && index < data.columns.size()) {
			data.selectedIndex = index;
			host.getModel().refreshAll();
			notifyDataType();
		}
	}

	public void addListener(AccountDataTypes.AccountDataTypeListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AccountDataTypes.AccountDataTypeListener listener) {
		listeners.remove(listener);
	}

	/** The notes under the table: the selected column's annotated rows with a subtitle (row name, subtitle). */
	public List<FooterHost.FooterItem> getFooterItems() {
		List<FooterHost.FooterItem> items = new ArrayList<>();
		for (Object o : config.current().getItems()) {
			AccountLine row = (AccountLine) o;
			AccountAnnotateData annotation = row.getAccount();
			if (annotation != null && annotation.getSubtitle() != null) {
				items.add(new FooterHost.FooterItem(row.getName(), annotation.getSubtitle()));
			}
		}
		return items;
	}

	/** The second table (a column after the first) of the page carries the DNW figures. */
	private void notifyDataType() {
		boolean secondTable = config.current().selectedIndex > 0;
		for (AccountDataTypes.AccountDataTypeListener l : listeners) {
			l.onAccountDataTypeChanged(secondTable);
		}
	}

	private void sortRows(PageData data) {
		if (sortOrder == Order.NONE) {
			return;
		}
		final int sign = sortOrder == Order.ASCENDING ? 1 : -1;
		for (ItemVector rows : data.rows) {
			Collections.sort(rows, (Comparator<Object>) (a, b) -> sign * compareText(
					((AccountLine) a).getName(), ((AccountLine) b).getName()));
		}
	}

	private void sortColumns(PageData data) {
		if (filterOrder == Order.NONE || data.columns.size() < 2) {
			return;
		}
		final int sign = filterOrder == Order.ASCENDING ? 1 : -1;
		String selected = data.selectedKey();
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < data.columns.size(); i++) {
			order.add(i);
		}
		final StringVector titles = data.columns;
		Collections.sort(order, (a, b) -> sign * compareText(titles.getItem(a), titles.getItem(b)));
		StringVector columns = new StringVector();
		List<ItemVector> rows = new ArrayList<>();
		for (int i : order) {
			columns.add(titles.getItem(i));
			rows.add(data.rows.get(i));
		}
		data.columns.clear();
		data.columns.addAll(columns);
		data.rows.clear();
		data.rows.addAll(rows);
		int index = selected != null ? data.columns.indexOf(selected) : -1;
		data.selectedIndex = index >= 0 ? index : 0;
	}

	private static int compareText(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareToIgnoreCase(b);
	}
}
