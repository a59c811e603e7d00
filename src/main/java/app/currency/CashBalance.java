/*
 * Holds one currency's cash amount and two flags from a cash-position row; identity, equality and
 * ordering all come from the currency symbol. parse builds an instance from tag/value pairs and
 * returns null for incomplete or non-numeric rows. Instances get their CurrencyType from
 * CurrencyTypeRegistry, so every balance of the same symbol points to one CurrencyType object.
 * CashPositionsManager keeps these in a map and later copies new amounts into them with
 * updateAmount.
 */
package app.currency;

import fix.message.TagValue;
import fix.tag.FieldTags;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import text.CoreUtils;
import utils.MessageUtils;
import utils.ObjectVector;

public class CashBalance implements Comparable {
    /**
     * Signed amount; isNonZero and isPositive tell zero, positive and negative values apart.
     */
    public double amount;
    public CurrencyType currency;
    /**
     * Raw position flag text; only "1" counts in hasPositionFlag.
     */
    public String positionFlag;
    /**
     * True when the row's flagged field was exactly "B"; CashPositionsManager then makes this
     * symbol the base currency.
     */
    public boolean flagged;

    public CashBalance(CurrencyType currency) {
        this.currency = currency;
    }

    public static CashBalance ofSymbol(String symbol) {
        CurrencyType currency = CurrencyTypeRegistry.get(symbol);
        return new CashBalance(currency);
    }

    /**
     * Later tags overwrite earlier ones, and unknown tags are ignored. Symbol and amount are
     * required: a missing one logs the row and returns null. An amount such as "12,5" fails
     * Double.parseDouble, is logged and also gives null. A flagged value other than "B", or none
     * at all, gives false.
     */
    public static CashBalance parse(ObjectVector currencyData) {
        String symbol = null;
        String amount = null;
        String positionFlag = null;
        String flagged = null;

        for (int i = 0; i < currencyData.size(); ++i) {
            TagValue tagValue = (TagValue) currencyData.get(i);
            if (FieldTags.SYMBOL.getId() == tagValue.getTag()) {
                symbol = tagValue.getValue();
            } else if (FieldTags.AMOUNT.getId() == tagValue.getTag()) {
                amount = tagValue.getValue();
            } else if (FieldTags.POSITION_FLAG.getId() == tagValue.getTag()) {
                positionFlag = tagValue.getValue();
            } else if (FieldTags.FLAGGED.getId() == tagValue.getTag()) {
                flagged = tagValue.getValue();
            }
        }

        if (symbol != null && amount != null) {
            try {
                Double amount1Double = Double.parseDouble(amount);
                boolean flaggedBoolean = "B".equals(flagged);
                CashBalance currency = CashBalance.ofSymbol(symbol);
                currency.set(amount1Double, positionFlag, flaggedBoolean);
                return currency;
            } catch (NumberFormatException e) {
                MessageUtils.logError("Malformed balance. Must be double: " + amount);
                return null;
            }
        } else {
            MessageUtils.logError("Received incomplete cash balance: " + currencyData);
            return null;
        }
    }

    /**
     * Linear scan that returns the first balance whose symbol matches, or null when none does or
     * the collection is empty.
     */
    public static CashBalance findBySymbol(String symbol, Collection currencies) {
        Iterator it = currencies.iterator();

        CashBalance currency;
        do {
            if (!it.hasNext()) {
                return null;
            }

            currency = (CashBalance) it.next();
        } while (!CoreUtils.stringsEqual(symbol, currency.getSymbol()));

        return currency;
    }

    public double getAmount() {
        return this.amount;
    }

    /**
     * Orders by symbol string, so "EUR" sorts before "USD"; compareTo casts its argument, so it
     * only accepts a CashBalance.
     */
    public int compareByCurrency(CashBalance currencyName) {
        return this.currency.compareByName(currencyName.getCurrency());
    }

    @Override
    public int compareTo(Object o) {
        return this.compareByCurrency((CashBalance) o);
    }

    public CurrencyType getCurrency() {
        return this.currency;
    }

    @Override
    public boolean equals(Object o) {
        // Two balances are equal when their symbols match, whatever their amounts; two null
        // symbols also count as equal. hashCode uses the same symbol, so the two stay consistent.
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            String symbol = this.getSymbol();
            String otherSymbol = ((CashBalance) o).getSymbol();
            if (symbol != null && otherSymbol != null) {
                return symbol.equals(otherSymbol);
            } else {
                return symbol == null && otherSymbol == null;
            }
        } else {
            return false;
        }
    }

    public String getDisplayName() {
        return this.currency.getDisplayName();
    }

    public String getSymbol() {
        return this.currency.getSymbol();
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.currency.getSymbol());
    }

    public boolean isNonZero() {
        return this.amount != 0;
    }

    public boolean isPositive() {
        return this.amount > 0;
    }

    /** Still has a positive amount to convert from. */
    public boolean isAvailable() {
        return isPositive();
    }

    /** The currency's shared data (one CurrencyType per symbol): conid and order increment. */
    public CurrencyType getCurrencyInfo() {
        return this.currency;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public boolean hasPositionFlag() {
        return CoreUtils.stringsEqual("1", this.positionFlag);
    }

    /**
     * A null amount is stored as 0.
     */
    public void set(Double amount, String positionFlag, boolean flagged) {
        this.amount = amount == null ? 0 : amount;
        this.positionFlag = positionFlag;
        this.flagged = flagged;
    }

    /**
     * Copies only the amount; positionFlag and flagged keep their earlier values, and a null
     * argument changes nothing.
     */
    public void updateAmount(CashBalance newCurrency) {
        if (newCurrency != null) {
            this.amount = newCurrency.getAmount();
        }

    }

    @Override
    public String toString() {
        return "Currency{m_currencyName='" + this.currency.getSymbol() + "', " + "m_balance=" + this.amount + ", " + "m_cashPositionFlag='" + this.positionFlag + "'}";
    }
}
