package app.contract2;

/**
 * Smart-routed contracts: a record key of the conId@exchange form whose exchange is SMART
 * (matched without regard to case, as ContractDescriptor.removeSmartRouting matches it).
 * SubscriptionManager.refreshRecordState re-requests the data of such records.
 */
public final class SmartOrderType {

    public static final String SMART = "SMART";

    private SmartOrderType() {
    }

    public static boolean isSmartOrder(String key) {
        if (key == null) {
            return false;
        }
        int at = key.indexOf('@');
        return at >= 0 && SMART.equalsIgnoreCase(key.substring(at + 1));
    }
}
