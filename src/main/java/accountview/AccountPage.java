/*
 * Defines four account pages, each with a display title and the short code sent in account update
 * requests. AccountPage does not override equals, so cache lookups match by identity and only
 * these constants find cached data.
 */
package accountview;

import app.strings.UiStrings;

import utils.StringHelper;

public class AccountPage {
    public static final AccountPage KEY_TYPE = new AccountPage(UiStrings.get(UiStrings.KEY), "K");
    public static final AccountPage FUTURES_TYPE = new AccountPage(UiStrings.get(UiStrings.FUTURES), "F");
    public static final AccountPage MARGIN_TYPE = new AccountPage(UiStrings.get(UiStrings.MARGIN), "M");
    public static final AccountPage BALANCE_TYPE = new AccountPage(UiStrings.get(UiStrings.BALANCE), "B");
    public static final AccountPage[] ALL_TYPES = new AccountPage[]{BALANCE_TYPE, MARGIN_TYPE, FUTURES_TYPE, KEY_TYPE};


    public final String title;
    public final String code;
    public final String label;

    public AccountPage(String title, String code) {
        this.title = title;
        this.code = code;
        // Built once at construction from the loading word, a space, the title and three dots;
        // reload shows it as the list's loading text.
        this.label = StringHelper.concat4(UiStrings.get(UiStrings.LOADING), " ", getTitle(), "...");
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }
}
