/*
 * Placeholder tree row for an account whose sub-accounts are not loaded yet. It is not expandable,
 * shows a fixed localized loading text, and keeps the account so the adapter can request its
 * sub-accounts.
 */
package app.shared.account;

import account.Account;

import app.compat.AndroidResources;

import res.StringIds2;

public class FetchDataItem extends ExpandableAllocationBaseItem {

    public final Account account;

    public FetchDataItem(Account account, int depth, ExpandableAllocationDisplayMode displayOption) {
        super(false, depth, displayOption);
        this.account = account;
    }

    @Override
    public String getLabel() {
        // Label and display text are the same fixed placeholder string.
        return toString();
    }

    @Override
    public ExpandableAllocationItemType getItemType() {
        return ExpandableAllocationItemType.FETCH_DATA;
    }

    public Account getAccount() {
        return this.account;
    }

    @Override
    public String toString() {
        return AndroidResources.getString(StringIds2.FETCH_DATA_PLACEHOLDER);
    }

}
