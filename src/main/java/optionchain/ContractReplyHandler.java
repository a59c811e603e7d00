/*
 * Turns each contract-query reply into exactly one ContractCallback call. process first checks the
 * success flag, then reads the field values up front and parses any leg contract groups through
 * LegContractsReply. It then picks the callback from what the reply carries. The callback is held
 * for the handler's lifetime and is shared by every reply it processes.
 */
package optionchain;

import app.command.CommandFlags;
import app.command.ResponseHandler;

import fix.tag.FieldTags;

import text.CoreUtils;

import fix.message.ActionContext;
import fix.message.SettingsStore;

public class ContractReplyHandler implements ResponseHandler, CommandFlags {
    public final ContractCallback callback;

    public ContractReplyHandler(ContractCallback callback) {
        this.callback = callback;
    }

    @Override
    public void process(ActionContext context) {
        SettingsStore fields = context.getFields();
        FieldTags.BoolField boolField = FieldTags.SUCCESS;
        // A reply without the success flag counts as success. Only an explicit false goes to
        // onRequest, with the error text and code, and then nothing else is read.
        if (boolField.isSet(fields) && !boolField.isTrue(fields)) {
            this.callback.onRequest(FieldTags.ERROR_TEXT.read(fields), FieldTags.ERROR_CODE.get(fields));
            return;
        }

        String symbol = FieldTags.SYMBOL.read(fields);
        String exchange = FieldTags.CURRENCY.read(fields);
        String secType = FieldTags.TYPE_NAME.read(fields);
        String currency = FieldTags.CURRENCY_CODE.read(fields);
        String legConidex = FieldTags.CONIDEX.read(fields);
        String conid = FieldTags.MARKET.read(fields);
        String listingExchange = FieldTags.LISTING_EXCHANGE.read(fields);
        String tradingClass = FieldTags.CLASS_NAME.read(fields);
        String strike = FieldTags.STRIKE_PRICE.read(fields);
        String right = FieldTags.RIGHT_CODE.read(fields);
        String expiry = FieldTags.EXPIRY_DATE.read(fields);
        String multiplier = FieldTags.MULTIPLIER.read(fields);
        String description1 = FieldTags.TRADING_CLASS.read(fields);
        String exchangeCode = FieldTags.EXCHANGE_CODE.read(fields);
        String localSymbol = FieldTags.LOCAL_SYMBOL.read(fields);
        String mktDataAvailability = FieldTags.DATA_AVAILABILITY.read(fields);

        LegContractsReply legReply = new LegContractsReply(context);
        String descriptionFirst = FieldTags.DESCRIPTION1.read(fields);
        String descriptionSecond = FieldTags.DESCRIPTION2.read(fields);

        // Branch order sets priority: parsed leg contracts win even when a conidex or strike is
        // also present, and a conidex comes next. A strike alone gives analytics, and a reply with
        // none of these gives plain contract details.
        if (!legReply.getContracts().isEmpty()) {
            this.callback.onLegContracts(symbol, exchange, legConidex, conid, legReply);
        } else if (CoreUtils.isNotEmpty(legConidex)) {
            this.callback.onLegContractDetail(symbol, exchange, conid, legConidex, listingExchange, tradingClass, descriptionFirst, descriptionSecond);
        } else if (CoreUtils.isNotEmpty(strike)) {
            this.callback.onContractAnalytics(symbol, descriptionSecond, strike, right, expiry, multiplier);
        } else {
            this.callback.onContractDetails(symbol, exchange, secType, exchangeCode, currency, description1, localSymbol, mktDataAvailability);
        }
    }
}
