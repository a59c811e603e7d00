package app.config;

import app.shared.persistent.DataAvailabilityPersistentItem;
import app.shared.persistent.SharedPersistentStorage;

/**
 * The market data availability the user has (AppServices.getPermissions()), over the shared storage's
 * data availability store: no item means none is known and the availability dialog is shown.
 */
public class DataPermissions {

    public DataAvailabilityPersistentItem findPermission(String symbol, String label) {
        SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
        return storage != null ? storage.getAvailability(symbol, label) : null;
    }
}
