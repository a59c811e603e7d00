package lorvavia.impl;

/**
 * An account that may deposit scanned cheques: its id, whether deposit is enabled, and the days
 * the deposited funds are held.
 */
public class CheckScanAccount {
    public final String accountId;
    public final boolean enabled;
    public final int days;

    public CheckScanAccount(String accountId, boolean enabled, int days) {
        this.accountId = accountId;
        this.enabled = enabled;
        this.days = days;
    }
}
