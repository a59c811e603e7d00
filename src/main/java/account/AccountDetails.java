package account;

/**
 * The details the server sent for one account (its AllocationProperties bits), as the account checks read them
 * (utils.FinancialAccessChecks: the details check of the currency conversion).
 */
public class AccountDetails {

    private final Account m_account;

    AccountDetails(Account account) {
        m_account = account;
    }

    public AllocationProperties getProperties() {
        return m_account.getAccountDetails();
    }

    /**
     * The account may take the details-checked actions: it trades now (bit 1 on, no restriction bit 2) and the
     * FX portfolio rule permits it (bit 16 while that setting is on).
     */
    public boolean isEligible() {
        return m_account.isTradeableNow() && m_account.isPermittedWhenRequired();
    }
}
