package account;

/**
 * Told by RecurringInvestmentManager when the accounts eligible for recurring investments have
 * changed.
 */
public interface RecurringInvestmentAccountListener {

    void onAccountsChanged();
}
