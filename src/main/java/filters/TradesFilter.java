package filters;

import orders.list.CaseInsensitiveKey;

/**
 * Filter of the trades request (amc.datamodel.trades.TradesDataModel.load): the period mask the
 * server takes as request id (one bit per period of the trades screen: bit 0 = the first period
 * choice), optionally narrowed to an account, a currency or a campaign. Two filters are equal when
 * their keys are, and the key is built from all the parts.
 */
public class TradesFilter extends CaseInsensitiveKey {

    public final int requestId;
    public final String accountId;
    public final String currency;
    public final long campaignId;

    public TradesFilter(int requestId, String accountId, String currency, long campaignId) {
        super(requestId + "|" + (accountId == null ? "" : accountId) + "|" + (currency == null ? "" : currency) + "|" + campaignId);
        this.requestId = requestId;
        this.accountId = accountId;
        this.currency = currency;
        this.campaignId = campaignId;
    }

    /** The filter of one period mask, for all accounts, currencies and campaigns. */
    public static TradesFilter fromMask(int mask) {
        return new TradesFilter(mask, null, null, 0L);
    }

    /** The first period choice. */
    public static TradesFilter getDefault() {
        return fromMask(1);
    }

    public int getRequestId() {
        return requestId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getCurrency() {
        return currency;
    }

    public long getCampaignId() {
        return campaignId;
    }
}
