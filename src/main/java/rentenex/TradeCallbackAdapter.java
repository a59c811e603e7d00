package rentenex;

import fix.message.ActionContext;
import app.command.ApiRequest;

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
        listener.onTrade(tradeRecord);
    }

    @Override
    public void fail2(String msg) {
        listener.onFail(msg);
    }
}
