package rentenex;

import fix.message.ActionContext;
import app.command.ApiRequest;
import fix.tag.FieldTags;

/**
 * Turns a successful request result into one TradeRecord holding every TradeField read from the
 * result store.
 */
public class TradeCallbackAdapter extends ApiRequest {
    public final TradeCallback listener;

    public TradeCallbackAdapter(TradeCallback listener) {
        this.listener = listener;
    }

    @Override
    public void dispatch(ActionContext result) {
        TradeRecord tradeRecord = new TradeRecord();
        TradeConverter.fillTradeFields(result, tradeRecord);
        // The details header (OrderTableRows.bindInstrumentLabels) reads the quantity and the average price under
        // TEXT and REASON, as the trades list does; no TradeField carries them.
        tradeRecord.add(FieldTags.TEXT.readFrom(result.getStore()));
        tradeRecord.add(FieldTags.REASON.readFrom(result.getStore()));
        listener.onTrade(tradeRecord);
    }

    @Override
    public void failWithMessage(String msg) {
        listener.onFail(msg);
    }
}
