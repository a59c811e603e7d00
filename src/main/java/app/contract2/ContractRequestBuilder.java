/*
 * Collects the fields of a contract lookup through chained setters, each returning the builder,
 * and writes them as tagged fields into a buffer. ContractMessageRequest.create calls writeTo
 * whenever its message body is written, so the builder must be complete by then. contractType and
 * orderRef are always written. The string fields go in only when non-empty, and json only when
 * non-null.
 */
package app.contract2;

import text.CoreUtils;
import org.json.JSONObject;
import fix.tag.FieldTags;

public class ContractRequestBuilder {
    /**
     * Must be set before writeTo, which calls toString on it. It is separate from the secType
     * string, which is written under its own tag.
     */
    public SecType contractType;
    public String account;
    public String symbol;
    public String secType;
    public String currency;
    public String lastTradeDate;
    public String tradingClass;
    public String exchange;
    public String primaryExchange;
    /**
     * Sent as its toString text under the JSON tag.
     */
    public JSONObject json;
    public String orderRef;

    public JSONObject getJson() {
        return json;
    }

    public ContractRequestBuilder setJson(JSONObject json) {
        this.json = json;
        return this;
    }

    public ContractRequestBuilder setOrderRef(String order_ref) {
        this.orderRef = order_ref;
        return this;
    }

    public String getSymbol() {
        return symbol;
    }

    public ContractRequestBuilder setSymbol(String symbol) {
        this.symbol = symbol;
        return this;
    }

    public String getAccount() {
        return account;
    }

    public ContractRequestBuilder setAccount(String account) {
        this.account = account;
        return this;
    }

    public String getExchange() {
        return exchange;
    }

    public ContractRequestBuilder setExchange(String exchange) {
        this.exchange = exchange;
        return this;
    }

    public String getLastTradeDate() {
        return lastTradeDate;
    }

    public ContractRequestBuilder setLastTradeDate(String lastTradeDate) {
        this.lastTradeDate = lastTradeDate;
        return this;
    }

    public String getTradingClass() {
        return tradingClass;
    }

    public ContractRequestBuilder setTradingClass(String tradingClass) {
        this.tradingClass = tradingClass;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public ContractRequestBuilder setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    /**
     * The field order is fixed: contract type, order ref, exchange, sec type, currency, symbol,
     * primary exchange, trading class, last trade date, json. Example: with only symbol "X" and
     * currency "USD" set besides type and ref, four fields are written.
     */
    public void writeTo(StringBuffer dst) {
        FieldTags.CONTRACT_TYPE.append(dst, contractType.toString());
        // Written even when orderRef is null or empty, unlike the optional fields below.
        FieldTags.ORDER_REF.append(dst, orderRef);
        if (CoreUtils.isNotEmpty(this.exchange)) {
           FieldTags.EXCHANGE.append(dst, this.exchange);
        }
        if (CoreUtils.isNotEmpty(this.secType)) {
            FieldTags.SEC_TYPE.append(dst, this.secType);
        }
        if (CoreUtils.isNotEmpty(this.currency)) {
            FieldTags.CURRENCY.append(dst, this.currency);
        }
        if (CoreUtils.isNotEmpty(this.symbol)) {
            FieldTags.SYMBOL.append(dst, this.symbol);
        }
        if (CoreUtils.isNotEmpty(this.primaryExchange)) {
            FieldTags.PRIMARY_EXCHANGE.append(dst, this.primaryExchange);
        }
        if (CoreUtils.isNotEmpty(this.tradingClass)) {
            FieldTags.TRADING_CLASS.append(dst, this.tradingClass);
        }
        if (CoreUtils.isNotEmpty(this.lastTradeDate)) {
            FieldTags.LAST_TRADE_DATE.append(dst, this.lastTradeDate);
        }
        if (this.json != null) {
            FieldTags.JSON.append(dst, this.json.toString());
        }
    }

    /**
     * There is no getter for this field; writeTo reads it directly.
     */
    public ContractRequestBuilder setContractType(SecType contractType) {
        this.contractType = contractType;
        return this;
    }

    public String getSecType() {
        return secType;
    }

    public ContractRequestBuilder setSecType(String secType) {
        this.secType = secType;
        return this;
    }

    public String getPrimaryExchange() {
        return primaryExchange;
    }

    public ContractRequestBuilder setPrimaryExchange(String primaryExchange) {
        this.primaryExchange = primaryExchange;
        return this;
    }
}
