/*
 * Builds contract-query request messages of type C. create is the single builder: it assigns the
 * request id, always adds symbol and search type, and adds each other tag only when its argument
 * is present. The remaining factories are shortcuts that fill some of its thirteen positions with
 * null.
 */
package optionchain;

import app.flags.BitMask;

import fix.tag.FieldTags;

import text.CoreUtils;

import utils.MessageUtils;
import utils.ObjectVector;

import app.contract2.Right;
import app.contract2.SecType;

import fix.message.ApiMessage;

public class ContractRequest extends ApiMessage {

    public ContractRequest() {
        super("C");
        add(FieldTags.MODE.of("I"));
    }

    public static ContractRequest create(String symbol, String securityType, String exchange, BitMask option,
                                         Boolean closedirty, String currency, String market, String dataType,
                                         String tradingClass, String hostName, String filterValue, String right, String expiry) {
        ContractRequest message = new ContractRequest();
        // init() (the request id) runs before any field is added, so the mode tag from the constructor comes
        // first.
        message.init();
        message.add(FieldTags.SYMBOL.of(symbol));
        message.add(FieldTags.SEARCH_TYPE.of(securityType));
        if (CoreUtils.isNotEmpty(exchange)) {
            message.add(FieldTags.SEC_TYPE.of(exchange));
        }
        // The mask is sent only when BitMask.isValid accepts it, and then as its Base64 text.
        if (BitMask.isValid(option)) {
            message.add(FieldTags.FLAGS.of(BitMask.toBase64(option)));
        }
        // Tri-state: null leaves the tag out, true sends 1 and false sends 0.
        if (closedirty != null) {
            message.add(FieldTags.OPTION_FLAG.of(closedirty.booleanValue() ? 1 : 0));
        }
        if (CoreUtils.isNotEmpty(currency)) {
            message.add(FieldTags.CURRENCY.of(currency));
        }
        if (CoreUtils.isNotEmpty(market)) {
            message.add(FieldTags.MARKET.of(market));
        }
        if (CoreUtils.isNotEmpty(dataType)) {
            message.add(FieldTags.STRIKE.of(dataType));
        }
        if (CoreUtils.isNotEmpty(tradingClass)) {
            message.add(FieldTags.TRADING_CLASS.of(tradingClass));
        }
        // A host name of exactly All counts as no host and is left out.
        if (CoreUtils.isNotEmpty(hostName) && !"All".equals(hostName)) {
            message.add(FieldTags.HOST_NAME.of(hostName));
        }
        if (CoreUtils.isNotEmpty(filterValue)) {
            message.add(FieldTags.FILTER_VALUE.of(filterValue));
        }
        if (CoreUtils.isNotEmpty(right)) {
            message.add(FieldTags.RIGHT.of(right));
        }
        if (CoreUtils.isNotEmpty(expiry)) {
            message.add(FieldTags.EXPIRY.of(expiry));
        }
        return message;
    }

    public static ContractRequest createSimple(String symbol, BitMask method) {
        return create(symbol, null, null, method, null, null, null, null, null, null, null, null, null);
    }

    public static ContractRequest createWithFilters(String symbol, String securityType, String exchange, BitMask method, Boolean isSeries, String tradingClass, String right, String expiry) {
        return create(symbol, securityType, exchange, method, isSeries, null, null, null, tradingClass, null, null, right, expiry);
    }

    /**
     * Argument positions differ from create's: action and orderType go to its securityType and
     * exchange slots. The computed strike, right and expiry go to its currency, market and
     * dataType slots.
     */
    public static ContractRequest createWithTags(String symbol, String action, String orderType, BitMask flags, Boolean limit, String price, Right tag, ObjectVector tags) {
        String market = null;
        String strike = null;
        String right = null;
        String expiry = null;
        // For a stock order type all three stay null, so those tags are skipped. Otherwise the
        // right gives its name and the tag list is comma-joined; for example, entries A and B give
        // A,B.
        if (!SecType.STOCK.matchesCode(orderType)) {
            strike = price;
            right = tag != null ? tag.getName() : null;
            expiry = MessageUtils.joinList(tags, ",");
        }
        return create(symbol, action, orderType, flags, limit, strike, right, expiry, market, null, null, null, null);
    }

    public static ContractRequest createWithSecType(String symbol, String highlight, String filter, String currency, BitMask method, Boolean longOnly, String hostName, String filterValue) {
        return create(symbol, highlight, filter, method, longOnly, currency, null, null, null, hostName, filterValue, null, null);
    }
}
