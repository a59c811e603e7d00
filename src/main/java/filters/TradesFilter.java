package filters;

import app.contract2.ContractDescriptor;
import orders.list.CaseInsensitiveKey;

/**
 * Filter of the trades request (amc.datamodel.trades.TradesDataModel.load): the period mask the
 * server takes as request id (one bit per period of the trades screen: bit 0 = the first period
 * choice), optionally narrowed to an account, a currency or a campaign. Two filters are equal when
 * their keys are, and the key is built from all the parts. A filter for one contract (and one order of it)
 * asks for all periods and keeps only that contract's trades (matches), as the order's trades screen shows them.
 */
public class TradesFilter extends CaseInsensitiveKey {

    public final int requestId;
    public final String accountId;
    public final String currency;
    public final long campaignId;
    /** The contract (conid@exchange) the trades are narrowed to; null for all. */
    public final String conidExchange;
    /** The order the trades are narrowed to; Long.MAX_VALUE for all (TradesFragment's "no order"). */
    public final long orderId;

    public TradesFilter(int requestId, String accountId, String currency, long campaignId) {
        this(requestId, accountId, currency, campaignId, null, Long.MAX_VALUE);
    }

    public TradesFilter(int requestId, String accountId, String currency, long campaignId, String conidExchange, long orderId) {
        super(requestId + "|" + (accountId == null ? "" : accountId) + "|" + (currency == null ? "" : currency) + "|" + campaignId
                + "|" + (conidExchange == null ? "" : conidExchange) + "|" + (orderId == Long.MAX_VALUE ? "" : String.valueOf(orderId)));
        this.requestId = requestId;
        this.accountId = accountId;
        this.currency = currency;
        this.campaignId = campaignId;
        this.conidExchange = conidExchange == null || conidExchange.isEmpty() ? null : conidExchange;
        this.orderId = orderId;
    }

    /** The trades of one contract over all seven periods (mask 127). */
    public static TradesFilter forConidExchange(String conidExchange) {
        return new TradesFilter((1 << 7) - 1, null, null, 0L, conidExchange, Long.MAX_VALUE);
    }

    /** This filter narrowed to one order's trades; Long.MAX_VALUE keeps all orders. */
    public TradesFilter withOrderId(long orderId) {
        return new TradesFilter(requestId, accountId, currency, campaignId, conidExchange, orderId);
    }

    /** A plain period filter (the trades screen's day strip), not narrowed to a contract or an order. */
    public static boolean isDayFilter(TradesFilter filter) {
        return filter != null && filter.conidExchange == null && filter.orderId == Long.MAX_VALUE;
    }

    /**
     * Whether the trade belongs to the filter's contract and order (every trade when not narrowed); a combo's
     * trades are those of its legs (conid;BAG;;leg/ratio,...), which the server fills one by one.
     */
    public boolean matches(rentenex.TradeRecord trade) {
        if (conidExchange != null && !conidExchange.equalsIgnoreCase(trade.getConid()) && !isLeg(trade.getConid())) {
            return false;
        }
        return orderId == Long.MAX_VALUE || String.valueOf(orderId).equals(trade.getOrderId());
    }

    private boolean isLeg(String tradeConidEx) {
        int conid = ContractDescriptor.parseConId(tradeConidEx);
        for (Object leg : new ContractDescriptor(conidExchange).getLegs()) {
            if (((ContractDescriptor.ComboLeg) leg).contract.conId == conid) {
                return true;
            }
        }
        return false;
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
