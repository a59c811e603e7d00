/*
 * One row of an account page: an item name, its value text and optional annotation data, which
 * placeholders leave null.
 */
package accountview;

import account.AccountAnnotateData;

import app.tablemodel.BaseListItem;

public class AccountLine extends BaseListItem {
    public final String name;
    public final String value;
    public final AccountAnnotateData account;

    public AccountLine(String name, String value, AccountAnnotateData account) {
        this.account = account;
        this.name = name;
        this.value = value;
    }

    public AccountAnnotateData getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
