package app.shared.account;

import account.Account;

import java.util.List;

public interface AllocationCallbacks {

    /**
     * The ids of the accounts the choice is restricted to (empty: no restriction).
     */
    List<String> getItems();

    void setAccount(Account account);

    /**
     * Default means no default account.
     */
    default Account getDefaultAccount() {
        return null;
    }

    void refresh();

    /**
     * Selection allowed unless overridden.
     */
    default boolean isSelectable() {
        return true;
    }
}
