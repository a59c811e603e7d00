/*
 * Describes one tradable pair, parsed from a response row as symbol "BASE.QUOTE" plus a contract
 * id. It answers questions about the pair: whether it involves a currency and which side a balance
 * is on. It also converts an amount using the rate cached in ExchangeRateManager under its
 * contract id.
 */
package app.currency;

import fix.message.TagValue;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.MessageUtils;
import utils.ObjectVector;

public class CurrencyPair {
    public String symbol;
    public String base;
    public String quote;
    public String conid;

    public CurrencyPair(String symbol, String conid, String base, String quote) {
        this.symbol = symbol;
        this.conid = conid;
        this.base = base;
        this.quote = quote;
    }

    /**
     * Symbol "EUR.USD" gives base EUR and quote USD. "EURUSD" or "A.B.C" split into a number of
     * parts other than two and are logged, leaving base and quote null, so null is returned. A row
     * without the contract id also returns null.
     */
    public static CurrencyPair parse(ObjectVector currencyData) {
        String symbol = null;
        String conidEx = null;
        String base = null;
        String quote = null;

        for (int i = 0; i < currencyData.size(); ++i) {
            TagValue tagValue = (TagValue) currencyData.get(i);
            int tag = tagValue.getTag();
            if (FieldTags.SYMBOL.getId() == tag) {
                symbol = tagValue.getValue();
                if (symbol != null) {
                    // Symbol has the form BASE.QUOTE
                    String[] tokens = symbol.split("\\.");
                    if (tokens.length == 2) {
                        base = tokens[0];
                        quote = tokens[1];
                    } else {
                        MessageUtils.logError("Malformed currency pair symbol: " + symbol);
                    }
                }
            } else if (FieldTags.CONID_EX.getId() == tag) {
                conidEx = tagValue.getValue();
            }
        }

        if (symbol != null && conidEx != null && base != null && quote != null) {
            return new CurrencyPair(symbol, conidEx, base, quote);
        }
        MessageUtils.logError("Malformed currency pair. symbol=" + symbol + ", conidEx=" + conidEx);
        return null;
    }

    public String getConid() {
        return this.conid;
    }

    public boolean involvesCurrency(String currency) {
        return CoreUtils.stringsEqual(this.base, currency) || CoreUtils.stringsEqual(this.quote, currency);
    }

    /**
     * Returns 0 when ExchangeRateManager has no cached rate for this pair's conid or the balance
     * is null.
     */
    public double convert(double amount, CashBalance balance) {
        return amount * ExchangeRateManager.INSTANCE.getRate(this, balance);
    }

    public String getBase() {
        return this.base;
    }

    /**
     * Returns TRUE when the pair runs opposite to the given direction, FALSE when it matches, and
     * null when it connects other currencies. For EUR.USD, ("EUR","USD") gives TRUE, ("USD","EUR")
     * gives FALSE and ("GBP","USD") gives null.
     */
    public Boolean compareDirection(String quoteCurrency, String baseCurrency) {
        return CoreUtils.stringsEqual(this.base, quoteCurrency) && CoreUtils.stringsEqual(this.quote, baseCurrency)
                ? Boolean.TRUE
                : (CoreUtils.stringsEqual(this.base, baseCurrency) && CoreUtils.stringsEqual(this.quote, quoteCurrency)
                ? Boolean.FALSE
                : null);
    }

    /**
     * Any balance that is not in the base gets the base back, even one in neither currency.
     */
    public String getOtherCurrency(CashBalance currency) {
        if (null == currency) return null;
        return CoreUtils.stringsEqual(this.base, currency.getSymbol()) ? this.quote : this.base;
    }

    public String getQuote() {
        return this.quote;
    }

    public String getSymbol() {
        return this.symbol;
    }

    @Override
    public String toString() {
        return "AvailableCurrencyPair{" + this.base + "->" + this.quote + "}";
    }
}
