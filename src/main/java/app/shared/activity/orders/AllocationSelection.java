package app.shared.activity.orders;

import account.Account;
import account.AllocationDataHolder;

/**
 * The allocation an order ticket starts with: the account code of the chosen allocation and, where one was
 * given, its allocation method key and percentage (OrderSubscriptionLogic2.processOrderRules puts them on the
 * preset display).
 */
public class AllocationSelection {

    private final String accountCode;
    private final String method;
    private final Double percentage;

    public AllocationSelection(String accountCode, String method, Double percentage) {
        this.accountCode = accountCode;
        this.method = method;
        this.percentage = percentage;
    }

    /** The holder's preferred account (the allocation the login chose), or null when there is none. */
    public static AllocationSelection of(AllocationDataHolder holder) {
        Account preferred = holder != null ? holder.getPreferredAccount() : null;
        return preferred != null ? new AllocationSelection(preferred.getAccountCode(), null, null) : null;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public String getMethod() {
        return method;
    }

    public Double getPercentage() {
        return percentage;
    }
}
