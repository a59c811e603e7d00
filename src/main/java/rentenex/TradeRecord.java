/*
 * Gives typed access to a trade reply's fields: the record is an ApiMessage filled by add, and
 * most getters read one FieldTags value back, as text or typed. Identity rests only on the unique
 * key, which equals compares and hashCode hashes. Some results are derived. Missing boolean flags
 * read as false, and two getters return fixed strings while a Record flag is set. extraData is
 * parsed from JSON and cached, and the display id and zero-value check fall back through date, raw
 * quantity and symbol.
 */
package rentenex;

import control.AccountState;
import control.Record;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import fix.message.ApiMessage;
import fix.message.OrderResponseBuilder;
import app.contract2.ContractDescriptor;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.MessageUtils;

/** Wrapper for a trade-related ApiMessage. */
public class TradeRecord extends ApiMessage {

    /**
     * Cached parse of EXTRA_DATA, set only by getExtraData. While that text is missing, empty or
     * not valid JSON, it stays null and each call parses again.
     */
    public JSONObject extraData;

    public TradeRecord() {
        super("?");
    }

    public boolean isAcknowledged() {
        // boolOrDefault turns a missing flag into false. isFilled, isPartial, isRouted, isPending,
        // isCancelled and isReplaced read their flags the same way.
        return MessageUtils.boolOrDefault(FieldTags.ACKNOWLEDGED.getValue(this), false);
    }

    public String getSymbol() {
        return FieldTags.SYMBOL.getString(this);
    }

    public Double getPrice() {
        return FieldTags.PRICE.getValue(this);
    }

    public String getSide() {
        return FieldTags.SIDE.getString(this);
    }

    public String getQuantity() {
        return FieldTags.QUANTITY.getString(this);
    }

    public String getStatus() {
        return FieldTags.STATUS.getString(this);
    }

    public String getReason() {
        return FieldTags.REASON.getString(this);
    }

    public Double getStopPrice() {
        return FieldTags.STOP_PRICE.getValue(this);
    }

    public Character getTimeInForce() {
        // The trade's side code, under the tag of TradeField.SIDE (the tags a trade is requested and read by).
        return FieldTags.SIDE.getValue(this);
    }

    public String getText() {
        return FieldTags.TEXT.getString(this);
    }

    public String getOrderId() {
        return FieldTags.ORDER_ID.getString(this);
    }

    public String getAccount() {
        return FieldTags.ACCOUNT.getString(this);
    }

    public boolean isFilled() {
        return MessageUtils.boolOrDefault(FieldTags.FILLED.getValue(this), false);
    }

    public Double getAveragePrice() {
        return FieldTags.AVERAGE_PRICE.getValue(this);
    }

    public String getCommission() {
        return FieldTags.COMMISSION.getString(this);
    }

    /**
     * A commission of exactly zero is shown as the regulatory fee (as TradeDetailsActivity labels a trade without details);
     * a missing or unreadable commission is not.
     */
    public boolean isRegulatoryFee() {
        String commission = getCommission();
        if (commission == null || commission.trim().isEmpty()) {
            return false;
        }
        // Examples: " 0 " and "0.00" give true, "1.5" gives false, and "n/a" fails to parse and
        // gives false.
        try {
            return Double.parseDouble(commission.trim()) == 0.0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The contract description the trade details screen hands to the clarification row (as TradeDetailsActivity does). */
    public String getContractClarification() {
        return FieldTags.CONTRACT_DESCRIPTION.getString(this);
    }

    public Double getLimitPrice() {
        return FieldTags.LIMIT_PRICE.getValue(this);
    }

    public Double getMinQty() {
        return FieldTags.MIN_QTY.getValue(this);
    }

    public Boolean getSolicited() {
        return FieldTags.SOLICITED.getValue(this);
    }

    public String getExchange() {
        return FieldTags.EXCHANGE.getString(this);
    }

    public String getVenue() {
        return FieldTags.VENUE.getString(this);
    }

    public boolean isPartial() {
        return MessageUtils.boolOrDefault(FieldTags.PARTIAL.getValue(this), false);
    }

    public String getCurrency() {
        return FieldTags.CURRENCY.getString(this);
    }

    public boolean isRouted() {
        return MessageUtils.boolOrDefault(FieldTags.ROUTED.getValue(this), false);
    }

    public Long getTimestamp() {
        return FieldTags.TIMESTAMP.getValue(this);
    }

    public String getClientId() {
        return FieldTags.CLIENT_ID.getString(this);
    }

    public Double getFee() {
        return FieldTags.FEE.getValue(this);
    }

    public String getBroker() {
        return FieldTags.BROKER.getString(this);
    }

    public String getDate() {
        return FieldTags.DATE.getString(this);
    }

    /**
     * Equality rests only on the unique key, compared with CoreUtils.stringsEqual. Two records
     * that share it but differ in every other field are equal, and the getClass test keeps
     * subclasses from matching.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TradeRecord that = (TradeRecord) o;
        return CoreUtils.stringsEqual(getUniqueKey(), that.getUniqueKey());
    }

    /**
     * While Record.cryptoPaxosFlag is set, every record reports the same fixed type and TYPE is
     * not read.
     */
    public String getType() {
        return Record.cryptoPaxosFlag
                ? "CRYPTO_PAXOS"
                : FieldTags.TYPE.getString(this);
    }

    public String getLegId() {
        return FieldTags.LEG_ID.getString(this);
    }

    public String getSource() {
        return FieldTags.SOURCE.getString(this);
    }

    @Override
    public int hashCode() {
        // Depends only on the unique key, so equal keys give equal hashes, and every record with a
        // null or empty key hashes to 0.
        String uniqueKey = getUniqueKey();

        if (CoreUtils.isNotEmpty(uniqueKey)) {
            return Objects.hash(uniqueKey);
        }

        return 0;
    }

    public JSONObject getExtraData() {
        if (extraData == null) {
            String cqeAdditionalData = FieldTags.EXTRA_DATA.getString(this);
            if (CoreUtils.isNotEmpty(cqeAdditionalData)) {
                try {
                    extraData = new JSONObject(cqeAdditionalData);
                } catch (JSONException e) {
                    // The raw text is logged and extraData stays null, so null is returned.
                    MessageUtils.logError("Trade.cqeAdditionalData JSON object was not created from string: " + cqeAdditionalData);
                }
            }
        }

        return extraData;
    }

    /** The name of the traded company (TradeField.COMPANY_NAME, asked for with the trade details), not the message type. */
    @Override
    public String getName() {
        return FieldTags.COMPANY_NAME.getString(this);
    }

    public String getSecType() {
        return FieldTags.SEC_TYPE.getString(this);
    }

    /**
     * Reads AVG_PRICE as text, a different tag from the AVERAGE_PRICE that getAveragePrice reads
     * as a Double.
     */
    public String getAvgPrice() {
        return FieldTags.AVG_PRICE.getString(this);
    }

    public String getExecId() {
        return FieldTags.EXECUTION_ID.getString(this);
    }

    public String getExchOrderId() {
        return FieldTags.EXCH_ORDER_ID.getString(this);
    }

    public boolean isRecurringInvestment() {
        String value = FieldTags.IS_RECURRING_INV.getString(this);
        // An absent tag is false; present text is judged by OrderResponseBuilder.isTrueValue.
        return value != null && OrderResponseBuilder.isTrueValue(value);
    }

    public String getVat() {
        return FieldTags.VAT_REPORTED_AMOUNT.getString(this);
    }

    public String getTotalToPay() {
        return FieldTags.TOTAL_TO_PAY.getString(this);
    }

    public String getTransactionFees() {
        return FieldTags.TRANSACTION_FEES.getString(this);
    }

    /** The contract as conid@exchange (CONID_EX), as Control.getRecordByConid takes it. */
    public String getConid() {
        return FieldTags.CONID_EX.getString(this);
    }

    public String getNote() {
        return FieldTags.NOTE.getString(this);
    }

    public String getTradeId() {
        return FieldTags.TRADE_ID.getString(this);
    }

    public String getCounterparty() {
        return FieldTags.COUNTERPARTY.getString(this);
    }

    public String getBook() {
        return FieldTags.BOOK.getString(this);
    }

    /**
     * Reads RAW_QUANTITY, which is distinct from QUANTITY; getDisplayId and isZeroValued fall back
     * to it when DATE is absent.
     */
    public String getRawQuantity() {
        return FieldTags.RAW_QUANTITY.getString(this);
    }

    public String getUniqueKey() {
        return FieldTags.UNIQUE_KEY.getString(this);
    }

    public boolean isPending() {
        return MessageUtils.boolOrDefault(FieldTags.PENDING.getValue(this), false);
    }

    public String getModel() {
        // While Record.paxosFlag is set, every record reports the same fixed model and MODEL is
        // not read; this is a separate flag from the one getType checks.
        return Record.paxosFlag
                ? "PaXoS"
                : FieldTags.MODEL.getString(this);
    }

    public String getSettlement() {
        return FieldTags.SETTLEMENT.getString(this);
    }

    public String getRoute() {
        return FieldTags.ROUTE.getString(this);
    }

    /** Returns the trade id, or a value built from date or raw quantity and symbol when it is empty */
    public String getDisplayId() {
        // With an empty trade id, the candidate is the symbol parsed from DATE, or RAW_QUANTITY
        // when DATE is absent. AccountState.pickValid then chooses between that candidate and
        // getSymbol, and isZeroValued builds the same candidate.
        return CoreUtils.isEmpty(getTradeId())
                ? AccountState.pickValid(getDate() != null ? ContractDescriptor.parseSymbol(getDate()) : getRawQuantity(),
                        getSymbol())
                : getTradeId();
    }

    public String getCurrencyPair() {
        return FieldTags.CURRENCY_PAIR.getString(this);
    }

    public String getPortfolio() {
        return FieldTags.PORTFOLIO.getString(this);
    }

    public String getOwner() {
        return FieldTags.OWNER.getString(this);
    }

    public boolean isCancelled() {
        return MessageUtils.boolOrDefault(FieldTags.CANCELLED.getValue(this), false);
    }

    public boolean isReplaced() {
        return MessageUtils.boolOrDefault(FieldTags.REPLACED.getValue(this), false);
    }

    /**
     * SOLICITED, when present, decides alone, true or false. Without it, the same
     * date-or-raw-quantity candidate as in getDisplayId is compared with "ZERO": no SOLICITED, no
     * DATE and RAW_QUANTITY "ZERO" give true.
     */
    public boolean isZeroValued() {
        Boolean solicited = getSolicited();
        if (solicited != null) {
            return solicited;
        }
        String date = getDate();
        String symbolName = date != null ? ContractDescriptor.parseSymbol(date) : getRawQuantity();
        // Written this way round so that a null candidate gives false.
        return "ZERO".equals(symbolName);
    }
}
