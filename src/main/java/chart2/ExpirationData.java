/*
 * Immutable description of one option expiration as parsed from the expirations reply: its id, its
 * date, the regular flag and the trading class. toString prints all four fields for logging.
 */
package chart2;

public class ExpirationData {
    public final String expirationId;
    public final String expirationDate;
    public final boolean regular;
    public final String tradingClass;

    public ExpirationData(String expirationId, String expirationDate, boolean regular, String tradingClass) {
        this.expirationId = expirationId;
        this.expirationDate = expirationDate;
        this.regular = regular;
        this.tradingClass = tradingClass;
    }

    public String getDate() {
        return expirationDate;
    }

    /**
     * ChainExpiration sends this id in its contract request, and ExpirationsResponseHandler
     * matches current_expiration against it.
     */
    public String getId() {
        return expirationId;
    }

    public boolean isRegular() {
        return regular;
    }

    public String getTradingClass() {
        return tradingClass;
    }

    @Override
    public String toString() {
        return "OptionChainExpirationData{" +
                "id='" + expirationId + '\'' +
                ", date='" + expirationDate + '\'' +
                ", regular=" + regular +
                ", tradingClass='" + tradingClass + '\'' +
                '}';
    }
}
