/*
 * Loads account summary data for a list screen, one page type at a time, and keeps the result for
 * each page. reload switches the shown page, puts the display into a loading state and, after a
 * throttle, calls loadForAccount. loadForAccount picks an account and calls subscribe, which sends
 * the request; its callback builds an AccountData and hands it to the UI thread through the host.
 * AccountState is the shared store: it caches one AccountData per AccountPage and tracks the
 * current one, so a response updates the display only when its page is still current. Registered
 * listeners hear about page switches and about loading ending.
 */
package accountview;

import account.Account;
import account.AccountAnnotateData;
import account.AccountItemList;
import account.AccountListCallback;
import account.AccountListener;
import account.AccountSummaryResponse;

import amc.table.ListState;

import control.Control;
import control.LoginTelemetryBase;

import fix.message.ApiMessage;

import fix.tag.FieldTags;

import shared.app.BaseTwsPlatform;

import app.strings.UiStrings;

import app.tablemodel.ItemListHolder;
import app.tablemodel.ItemVector;
import app.tablemodel.ListModelBase;

import text.CoreUtils;

import utils.MessageUtils;
import utils.ObjectVector;
import utils.StringVector;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class AccountDataLogic {

    public final ListModelBase display;
    public final AccountHost host;
    /**
     * Cast from the host's holder, so the host must return an AccountState; every read of the
     * shown page goes through its current data.
     */
    public final AccountState state;
    public final boolean keepSelection;
    /**
     * Time in milliseconds when the last request was accepted. reload compares against it to
     * throttle, and unsubscribe resets it to 0 so the next reload runs at once.
     */
    public final AtomicLong lastLoadTime = new AtomicLong();
    /**
     * Holds the most recent load scheduled by reload. It is removed from the platform queue before
     * a newer one is set, so a delayed load is replaced rather than queued twice.
     */
    public Runnable pendingLoad;
    /**
     * Account of the live subscription; response callbacks compare against it by identity and drop
     * results meant for an earlier account.
     */
    public Account account;

    public final AccountListener accountListener = new AccountListener() {

        @Override
        public void accountSelected(Account acct) {
            // The work is posted through host.runOnUi because it changes the state and the
            // display.
            host.runOnUi(() -> reselect());
        }

        public final void reselect() {
            // The selected column name is read before resetState, because resetState replaces the
            // current data with a one-column placeholder and the name would be lost. reload then
            // reselects that column by name in the new account's data.
            String colName =  state.getCurrent().getSelectedKey();
            resetState();
            reload(state.getType(), colName);
        }
    };

    /**
     * Notified through AccountState: onDataChanged after each page switch in selectType, and
     * onLoadingChanged with false once data for the current page is applied.
     */
    public interface AccountDataListener {

        void onLoadingChanged(boolean isLoading);

        void onDataChanged(AccountPage type);
    }

    public AccountDataLogic(AccountHost host, boolean keepSelection) {
        this.keepSelection = keepSelection;
        this.host = host;
        this.state = (AccountState) host.getState();
        this.display = host.getDisplay();
    }

    public String getTitle() {
        return state.getCurrent().getTitle();
    }

    /**
     * Returns the rows taken from the response entries, not the items of the selected column that
     * AccountState.getItems gives.
     */
    public List getItems() {
        return state.getCurrent().getRows();
    }

    public void addListener(AccountDataListener listener) {
        state.listeners.add(listener);
    }

    /**
     * Puts an empty one-column placeholder in the cache for each of the four pages; current is
     * replaced only for its own page type, so the shown page type is kept.
     */
    public void resetState() {
        state.loadDefaults();
    }

    public StringVector getColumnNames() {
        return state.getCurrent().getColumns();
    }

    public final Control getControl() {
        return Control.getInstance();
    }

    public AccountPage getPeriod() {
        return state.getCurrent().getType();
    }

    public int getSelectedIndex() {
        return state.getCurrent().getSelectedIndex();
    }

    /**
     * There is no range check, so the index must name an existing column, because
     * AccountData.getItems and getSelectedKey read that position.
     */
    public void setSelectedIndex(int index) {
        state.getCurrent().setSelectedIndex(index);
    }

    /**
     * Takes the account from getPreviousAccount when there is one, else the current account. With
     * neither, only an error is logged, and the display keeps the loading state that reload set.
     */
    public final void loadForAccount(String subject, AccountPage type) {
        Control control = Control.getInstance();
        Account acct = control.getPreviousAccount();
        if (acct == null) {
            acct = control.getCurrentAccount();
        }
        if (acct != null) {
            subscribe(subject, acct);
        } else {
            MessageUtils.logError(String.format(
              "AccountDataLogic.subscribeForAccountData for [%s, %s] since account is null.",
              type != null ? type.getTitle() : "", subject));
        }
    }

    public void removeListener(AccountDataListener listener) {
        state.listeners.remove(listener);
    }

    /**
     * Any earlier subscription is ended first, which also clears lastLoadTime. The page type is
     * captured here, so the response is filed under the page that was requested even if the user
     * has switched pages since.
     */
    public void subscribe(final String subject, final Account account) {
        if (this.account != null) {
            unsubscribe();
        }
        getControl().addAccountListener(accountListener);
        Control control = Control.getInstance();
        this.account = account;
        AccountPage type = state.getType();
        AccountListCallback callback = new AccountListCallback() {
            @Override
            public void onError(String error) {
                // The identity check drops callbacks from a subscription that has since been
                // replaced or ended.
                if (account != AccountDataLogic.this.account) {
                    return;
                }
                MessageUtils.logError("AccountScreen.fail(): " + error);
                host.runOnUi(() -> fail(error));
            }

            @Override
            public void onAccounts(AccountSummaryResponse res) {
                if (account != AccountDataLogic.this.account) {
                    return;
                }
                ObjectVector cols = res.getTable();
                // An empty table still stores a one-row placeholder showing the display's empty
                // text, so the page leaves its loading state as EMPTY, provided the page is still
                // current.
                if (cols.isEmpty()) {
                    String text;
                    MessageUtils.logError("Account data colums are empty for type=" + type.getCode());
                    text = display.getEmptyText();
                    host.runOnUi(() -> {
                        if (state.putData(AccountState.singleKeyFor(type, text))) {
                            display.setState(ListState.EMPTY, null);
                            display.refreshAll();
                            state.notifyLoading(false);
                        }
                    });
                } else {
                    // When keepSelection is set, the previous data for this page supplies the
                    // selection, kept only if it fits the new column count. For example, old index
                    // 3 with 3 new columns falls back to 0.
                    AccountData oldData = state.getCachedFor(type);
                    AccountData newData = new AccountData(cols.size(), type);
                    if (keepSelection && oldData != null && oldData.getSelectedIndex() < cols.size()) {
                        newData.setSelectedIndex(oldData.getSelectedIndex());
                    }
                    for (int i = 0; i < cols.size(); i++) {
                        AccountItemList col = (AccountItemList) cols.elementAt(i);
                        ObjectVector in = col.getItems();
                        ItemVector out = new ItemVector(in.size());
                        for (int j = 0; j < in.size(); j++) {
                            ApiMessage acctInfoItem = (ApiMessage) in.elementAt(j);
                            String name = FieldTags.ITEM_NAME.extract(acctInfoItem);
                            String text = FieldTags.ITEM_VALUE.extract(acctInfoItem);
                            AccountAnnotateData acct = AccountAnnotateData.fromSource(acctInfoItem);
                            out.add(new AccountLine(name, text, acct));
                        }
                        // In the check below, a cached placeholder counts as having no selection,
                        // because its one column is the empty DEFAULT_SORTER; after resetState the
                        // Total rule therefore applies even with keepSelection. Example: for
                        // columns A, Total and Total B, index 1 is chosen, because at index 2 the
                        // selection is no longer 0.
                        String title = col.getFirstValue();
                        newData.addColumn(title, out);
                        // Without a kept selection the first "Total" column becomes the selected one
                        if ((!keepSelection || oldData == null || oldData.getItems().isEmpty()) && newData.getSelectedIndex() == 0 && CoreUtils.isNotEmpty(title) && title.indexOf("Total") > -1) {
                            newData.setSelectedIndex(i);
                        }
                    }
                    // A column key passed in, such as the one the account listener saves,
                    // overrides both rules when a column with exactly that name exists; otherwise
                    // the selection found above stays.
                    if (subject != null) {
                        newData.selectColumn(subject);
                    }
                    newData.setRows(res.getEntries());
                    newData.setTitle(res.getName());
                    // The finished data is applied on the UI thread. putData caches it either way,
                    // but the display is refreshed only if this page is still current.
                    host.runOnUi(() -> applyData(newData));
                }
            }

            // The list shows its ERROR state and the host shows the message.
            public final void fail(String error) {
                display.setState(ListState.ERROR, null);
                display.refreshAll();
                host.showError(error);
            }

            public final void applyData(AccountData data) {
                if (state.putData(data)) {
                    display.refreshAll();
                    LoginTelemetryBase.getInstance().setScreen("account");
                    state.notifyLoading(false);
                }
            }
        };
        // The request time is recorded only when requestAccountUpdate returns a non-empty string,
        // so a refused request does not delay the next reload.
        if (account != null && CoreUtils.isNotEmpty(control.requestAccountUpdate(account, type.getCode(), callback))) {
            lastLoadTime.set(System.currentTimeMillis());
        }
    }

    public void refresh(AccountPage type) {
        reload(type, null);
    }

    /**
     * Switches the current page at once, so the list shows cached or placeholder data under the
     * page's loading label, then fetches fresh data.
     */
    public void reload(AccountPage type, String selectedColKey) {
        state.selectType(type);
        Runnable previous = pendingLoad;
        if (previous != null) {
            BaseTwsPlatform.removeCallback(previous);
        }
        display.setState(ListState.LOADING, type.getLabel());
        display.refreshAll();
        pendingLoad = () -> loadForAccount(selectedColKey, type);
        // Loads are throttled to at most one per 500 ms
        long elapsed = System.currentTimeMillis() - lastLoadTime.get();
        // Example: if the last request was 200 ms ago, the load is posted with a 300 ms delay. At
        // 500 ms or more, or once unsubscribe has reset the time to 0, it runs now on the calling
        // thread.
        if (elapsed < 500L) {
            BaseTwsPlatform.postDelayed(pendingLoad, 500L - elapsed);
        } else {
            pendingLoad.run();
        }
    }

    /**
     * Stops listening for account selection and clears the account, so callbacks that arrive later
     * are ignored.
     */
    public void unsubscribe() {
        getControl().removeAccountListener(accountListener);
        account = null;
        lastLoadTime.set(0L);
    }

    /**
     * Store shared by the logic and the host. It holds one AccountData per page type in cache,
     * keyed by AccountPage object identity, and a current entry that getItems reads.
     */
    public static class AccountState extends ItemListHolder {
        public static final ItemVector DEFAULT_SORTER = new ItemVector();
        public final List<AccountDataListener> listeners = new ArrayList<>();
        public final Hashtable cache = new Hashtable();
        public AccountData current;

        /**
         * loadDefaults makes Balance current first, because the later pages do not match its type.
         * The requested page then replaces it from the cache, and current is null if that page is
         * not one of the four defaults.
         */
        public AccountState(AccountPage selectedType) {
            loadDefaults();
            this.current = (AccountData) cache.get(selectedType);
        }

        /**
         * Placeholder with one default-named column that holds the shared, empty DEFAULT_SORTER.
         */
        public static AccountData emptyFor(AccountPage type) {
            AccountData result = new AccountData(1, type);
            result.addColumn(UiStrings.get(UiStrings.DEFAULT_COLUMN), DEFAULT_SORTER);
            return result;
        }

        /**
         * Placeholder whose single line uses key as both its name and its value.
         */
        public static AccountData singleKeyFor(AccountPage type, String key) {
            AccountData result = new AccountData(1, type);
            ItemVector values = new ItemVector();
            values.add(new AccountLine(key, key, null));
            result.addColumn(UiStrings.get(UiStrings.DEFAULT_COLUMN), values);
            return result;
        }

        @Override
        public ItemVector getItems() {
            return current.getItems();
        }

        public AccountPage getType() {
            return current.getType();
        }

        public final AccountData getCurrent() {
            return current;
        }

        public final AccountData getCachedFor(AccountPage type) {
            return (AccountData) cache.get(type);
        }

        public final void loadDefaults() {
            putData(emptyFor(AccountPage.BALANCE_TYPE));
            putData(emptyFor(AccountPage.FUTURES_TYPE));
            putData(emptyFor(AccountPage.MARGIN_TYPE));
            putData(emptyFor(AccountPage.KEY_TYPE));
        }

        public void notifyLoading(boolean isLoading) {
            for (AccountDataListener l : listeners) {
                l.onLoadingChanged(isLoading);
            }
        }

        public void notifyChanged(AccountPage type) {
            for (AccountDataListener l : listeners) {
                l.onDataChanged(type);
            }
        }

        /**
         * Always caches the data, and returns true only when the data becomes current: when
         * nothing is current yet, or when it is for the current page. Example: Balance data
         * arriving while Margin is shown is cached and returns false, so callers leave the display
         * alone.
         */
        public boolean putData(AccountData data) {
            cache.put(data.getType(), data);
            if (current != null && current.getType() != data.getType()) {
                return false;
            }
            current = data;
            return true;
        }

        /**
         * Makes the cached entry for type current, whether placeholder or last received, then
         * notifies every listener.
         */
        public void selectType(AccountPage type) {
            current = (AccountData) cache.get(type);
            notifyChanged(type);
        }
    }

    /**
     * One page of account data: parallel lists of column names and per-column items, the selected
     * column index, plus response rows and a title.
     */
    public static class AccountData extends ItemListHolder {
        public final StringVector columns;
        public final List rows = new ArrayList();
        public final ObjectVector rowsByColumn;
        public int selectedIndex = 0;
        public String title;
        public final AccountPage type;

        public AccountData(int colCount, AccountPage type) {
            this.type = type;
            this.columns = new StringVector(colCount);
            this.rowsByColumn = new ObjectVector(colCount);
        }

        @Override
        public ItemVector getItems() {
            // Returns the items of the selected column; selectedIndex must be in range.
            return (ItemVector) rowsByColumn.get(selectedIndex);
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public AccountPage getType() {
            return type;
        }

        public List getRows() {
            return rows;
        }

        /**
         * Copies the entries into this object's own list, so later changes to the passed list do
         * not show here.
         */
        public void setRows(List rows) {
            this.rows.clear();
            this.rows.addAll(rows);
        }

        public void addColumn(String name, ItemVector col) {
            columns.add(name);
            rowsByColumn.add(col);
        }

        public StringVector getColumns() {
            return columns;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selIndex) {
            selectedIndex = selIndex;
        }

        public String getSelectedKey() {
            return columns.getItem(selectedIndex);
        }

        /**
         * Selects the first column whose name equals the given one and returns true; with no match
         * the selection is unchanged.
         */
        public boolean selectColumn(String name) {
            for (int i = 0; i < columns.size(); i++) {
                if (columns.getItem(i).equals(name)) {
                    selectedIndex = i;
                    return true;
                }
            }
            return false;
        }
    }
}
