package orders;

import account.Account;

/**
 * An account given as an order field value (OrderParamItemAccount.applyValue unwraps it).
 */
public final class AccountValue {
    public final Account value;

    public AccountValue(Account value) {
        this.value = value;
    }

    public Account getValue() {
        return value;
    }
}
