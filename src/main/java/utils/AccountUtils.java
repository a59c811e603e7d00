package utils;

import account.Account;
import orders.OrderRulesResponse;

/**
 * Wraps the account choices of an order ticket the way the account manager and chooser take them.
 */
public final class AccountUtils {

    private AccountUtils() {
    }

    /** The account as a (possibly empty) selection. */
    public static BackPressAction<Account> toSelection(Account account) {
        return BackPressAction.ofNullable(account);
    }

    /** The order rules that say which accounts may trade, for DefaultTradeAccountManager.resolveAccount. */
    public static BackPressAction<OrderRulesResponse> getAllowedAccounts(OrderRulesResponse rules) {
        return BackPressAction.ofNullable(rules);
    }
}
