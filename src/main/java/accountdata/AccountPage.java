package accountdata;

import app.strings.UiStrings;

/**
 * A page of the account screen: balances, margins, funds and market value. The id is the data type
 * the page asks the server for.
 */
public class AccountPage {

	public static final AccountPage BALANCES = new AccountPage("B", UiStrings.BALANCES);
	public static final AccountPage MARGINS = new AccountPage("M", UiStrings.MARGINS);
	public static final AccountPage FUNDS = new AccountPage("F", UiStrings.FUNDS);
	public static final AccountPage MARKET_VALUE = new AccountPage("V", UiStrings.MKT_VALUE);

	/** The pages in the order the account screen shows them. */
	public static final AccountPage[] PAGES = { BALANCES, MARGINS, FUNDS, MARKET_VALUE };

	public final String id;
	public final String titleKey;

	public AccountPage(String id, String titleKey) {
		this.id = id;
		this.titleKey = titleKey;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return titleKey;
	}

	/** The title in the current language. */
	public String getTitle() {
		return UiStrings.get(titleKey);
	}

	@Override
	public String toString() {
		return "AccountPage[" + id + "]";
	}
}
