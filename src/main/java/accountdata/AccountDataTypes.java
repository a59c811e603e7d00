package accountdata;

/**
 * The kinds of account data a screen shows: the page (balances, margins, funds, market value)
 * and whether the account is a DNW account, with the listener told when either changes.
 */
public final class AccountDataTypes {

    private AccountDataTypes() {
    }

    /** Told when the shown account page or the account's data type changes. */
    public interface AccountDataTypeListener {

        void onPageChanged(AccountPage page);

        void onAccountDataTypeChanged(boolean isDnwAccount);
    }
}
