/*
 * Turns a reply into a ComboIdentifier for a MessageListener. An explicit false SUCCESS goes to
 * onError with TEXT. Otherwise dispatchMessage copies the SYMBOL, STRIKE, EXPIRATION, RIGHT and
 * MESSAGE fields into a ComboIdentifier and passes it on without checking them, so absent fields
 * reach the listener as whatever the tag getters return.
 */
package chart2;

import app.command.ResponseHandler;
import fix.tag.FieldTags;
import fix.message.ActionContext;
import fix.message.SettingsStore;

public class MessageResponseHandler implements ResponseHandler {

    public final MessageListener listener;

    public MessageResponseHandler(MessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void process(ActionContext ac) {
        SettingsStore ss = ac.getSettingsStore();
        if (FieldTags.SUCCESS.has(ss) && !FieldTags.SUCCESS.isTrue(ss)) {
            listener.onError(FieldTags.TEXT.get(ss));
        } else {
            dispatchMessage(ss);
        }
    }

    public final void dispatchMessage(SettingsStore ss) {
        String symbol = FieldTags.SYMBOL.get(ss);
        String strike = FieldTags.STRIKE.get(ss);
        String expiration = FieldTags.EXPIRATION.get(ss);
        String right = FieldTags.RIGHT.get(ss);
        String msg = FieldTags.MESSAGE.get(ss);

        ComboIdentifier comboIdentifier = new ComboIdentifier(symbol, strike, expiration, right, msg);
        listener.onMessage(comboIdentifier);
    }
}
