package optionchain2;

import app.records.RecordListener;

/**
 * The option chain screen's expiry selector: it follows the underlying's record (its expiries) and is switched off
 * while the chain can't change expiry (OptionChainTabController.setExpiryEnabled).
 */
public interface ExpirySelection extends RecordListener {

    void setEnabled(boolean enabled);
}
