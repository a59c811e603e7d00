package accountdata;

import account.AccountAnnotateData;

import app.tablemodel.BaseListItem;

/**
 * One name/value row of an account page's column (compliance.AccountTableModel draws it); the
 * annotation is null for rows without one.
 */
public class AccountRow extends BaseListItem {
	private final String accountName;
	private final String value;
	private final AccountAnnotateData annotation;

	public AccountRow(String accountName, String value, AccountAnnotateData annotation) {
		this.accountName = accountName;
		this.value = value;
		this.annotation = annotation;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getValue() {
		return value;
	}

	public AccountAnnotateData getAnnotation() {
		return annotation;
	}
}
