/*
 * Builds a currency-conversion preview from one parsed response: the constructor reads the
 * account, the sell and buy currencies and a JSON payload out of the response's settings store. It
 * fills the contract list, commission, total, order type and routing. isValid then tells callers
 * whether every one of those parts arrived. Parsing failures are logged rather than thrown, so a
 * caller must check isValid instead of relying on construction failing. Each ConversionContract
 * holds one leg's amounts, currencies and the flag image names derived from those currencies.
 */
package app.activity.fxconversion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.FilledPair;
import utils.MessageUtils;

import fix.message.ActionContext;
import fix.message.SettingsStore;

import flags.FlagImageLoader;

import fix.tag.FieldTags;

import text.CoreUtils;

/**
 * Fields are public and the non-final ones are assigned only by the constructor; a field left
 * unset by a short or malformed payload stays null.
 */
public class ConversionOrder {
    public String sellCurrency;
    public String buyCurrency;
    public final String accountId;
    /**
     * Raw list holding ConversionContract instances; callers cast elements back to that type.
     */
    public final List contracts = new ArrayList();
    public FilledPair commission;
    public FilledPair total;
    public String routing;
    public String orderType;

    public ConversionOrder(ActionContext context){
        SettingsStore store = context.getStore();

        this.accountId = FieldTags.ACCOUNT.getValue(store);

        // sell and buy currency, separated by ';'
        String[] parts = CoreUtils.sanitize(FieldTags.CURRENCY_PAIR.getValue(store)).split(";");
        // For example "EUR;USD" gives sell EUR and buy USD, while "EUR" or "EUR;USD;GBP" leaves
        // both currencies null.
        if (parts.length == 2){
            sellCurrency = parts[0];
            buyCurrency = parts[1];
        }

        String jsonData = FieldTags.CONVERSION_DATA.getValue(store);
        // Without a payload, only the account and the currencies can be set, so isValid returns
        // false.
        if (jsonData != null){
            try {
                JSONObject dataObject = new JSONObject(jsonData);
                // Only the first account entry is read; any further entries in "account_contracts"
                // are ignored.
                JSONArray contractsArray = ((JSONObject) dataObject.getJSONArray("account_contracts").get(0)).getJSONArray("contracts");
                for (int i = 0; i < contractsArray.length(); i++){
                    JSONObject contract = (JSONObject) contractsArray.get(i);
                    // A contract missing one of its keys throws here and jumps to the catch,
                    // keeping the contracts added before it and skipping commission, total, order
                    // type and routing.
                    contracts.add(new ConversionContract(contract));
                }

                JSONObject commission = (JSONObject) dataObject.getJSONArray("commissions").get(0);
                this.commission = new FilledPair(commission.getString("currency"),commission.getString("value"));

                JSONObject total = (JSONObject) dataObject.getJSONArray("total").get(0);
                this.total = new FilledPair(total.getString("currency"),total.getString("value"));

                this.orderType = dataObject.getString("order_type");
                this.routing = dataObject.getString("routing");
            } catch (JSONException ex){
                MessageUtils.logErrorWithCause(ex.getMessage(),ex);
            }
        }
    }

    public String getBuyCurrency() {
        return buyCurrency;
    }

    public FilledPair getCommission() {
        return commission;
    }


    /**
     * All four parts must be present, and the order type and routing are checked with isNotBlank
     * exactly as written.
     */
    public boolean isValid(){
        // An empty contract list also fails, which covers both a missing payload and one whose
        // contracts array is empty.
        return !contracts.isEmpty() && FilledPair.isComplete(commission) && FilledPair.isComplete(total) &&
                CoreUtils.isNotBlank(orderType) && CoreUtils.isNotBlank(routing);
    }
    public String getOrderType() {
        return orderType;
    }


    public String getAccountId() {
        return accountId;
    }

    public String getRouting() {
        return routing;
    }

    public List getContracts() {
        return contracts;
    }

    public String getSellCurrency() {
        return sellCurrency;
    }




    public FilledPair getTotal() {
        return total;
    }


    /**
     * One leg of the conversion, built from a single element of the "contracts" array.
     */
    public static class ConversionContract{

        public final String amountFrom;
        public final String amountTo;
        public final String currencyFrom;
        public final String currencyTo;

        public final String currencyFromSymbol;
        public final String currencyToSymbol;
        /**
         * Any missing key throws JSONException to the enclosing order's constructor, which catches
         * it.
         */
        public ConversionContract(JSONObject json) throws JSONException {
            this.amountFrom = json.getString("amount_from");
            this.amountTo = json.getString("amount_to");
            this.currencyFrom = json.getString("currency_from");
            this.currencyTo = json.getString("currency_to");

            // Stores the image names rather than the codes so the subscription can request the
            // flag images directly from these fields.
            this.currencyFromSymbol = FlagImageLoader.toPngName(currencyFrom);
            this.currencyToSymbol = FlagImageLoader.toPngName(currencyTo);
        }

        public String getAmountFrom() {
            return amountFrom;
        }

        public String getAmountTo() {
            return amountTo;
        }

        public String getCurrencyFrom() {
            return currencyFrom;
        }

        public String getCurrencyTo() {
            return currencyTo;
        }

        public String getCurrencyFromSymbol() {
            return currencyFromSymbol;
        }

        public String getCurrencyToSymbol() {
            return currencyToSymbol;
        }


    }
}
