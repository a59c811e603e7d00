package lorvavia.impl;

/**
 * A debit card linked to the authenticator: its number and whether it is enabled.
 */
public class DebitCardEntry {
    public final String cardNumber;
    public boolean enabled;

    public DebitCardEntry(String cardNumber, boolean enabled) {
        this.cardNumber = cardNumber;
        this.enabled = enabled;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
