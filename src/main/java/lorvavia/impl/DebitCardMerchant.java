package lorvavia.impl;

/**
 * A merchant the debit card is used with: its name, whether it is a primary merchant, and the
 * time (seconds) a pre-authorization for it stays valid.
 */
public class DebitCardMerchant {
    public final String name;
    public final boolean primary;
    public final int timeout;

    public DebitCardMerchant(String name, boolean primary, int timeout) {
        this.name = name;
        this.primary = primary;
        this.timeout = timeout;
    }
}
