/*
 * Builds the "CL" API message that asks to close the listed currency balances. It always carries
 * request type "C", the comma-joined symbols, percentage 100 and the order origin, and adds the
 * order time and cancel time only when they are positive.
 */
package app.activity.fxconversion;

import java.util.List;

import fix.message.ApiMessage;

import fix.tag.FieldTags;

public class CloseCurrencyRequest extends ApiMessage {
    public CloseCurrencyRequest(List symbols, String orderOrigin, long orderTime, long cancelTime) {
        super("CL");
        init();
        addField(FieldTags.REQUEST_TYPE.withValue("C"));
        addField(FieldTags.SYMBOLS.withValue(joinSymbols(symbols)));
        addField(FieldTags.PERCENTAGE.withValue(100));
        addField(FieldTags.ORDER_ORIGIN.withValue(orderOrigin));
        if (orderTime > 0) {
            addField(FieldTags.ORDER_TIME.withValue(orderTime));
        }
        if (cancelTime > 0) {
            addField(FieldTags.CANCEL_TIME.withValue(cancelTime));
        }
    }

    public static CloseCurrencyRequest create(List symbols, String orderOrigin, long orderTime, long cancelTime) {
        return new CloseCurrencyRequest(symbols, orderOrigin, orderTime, cancelTime);
    }

    /**
     * For example [USD, EUR] gives "USD,EUR", the format the fragment's parseSymbols splits; each
     * element is cast to String.
     */
    public final String joinSymbols(List symbols) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < symbols.size(); i++) {
            sb.append((String) symbols.get(i));
            if (i < symbols.size() - 1) {
                sb.append(BaseCloseCurrencyBottomSheetFragment.SYMBOLS_SEPARATOR);
            }
        }
        return sb.toString();
    }

    /**
     * Always reports ready.
     */
    public boolean isReady() {
        return true;
    }
}
