/*
 * Handles a disclaimer reply. process parses the context text with
 * DisclaimerCommand.parseDisclaimers into KeyValue entries. It then hands the whole list to the
 * pending-response handler given at construction.
 */
package app.disclaimer;

import app.command.ResponseHandler;
import fix.message.ActionContext;
import utils.ObjectVector;

public class CustomStringCommand implements ResponseHandler {

    public final PendingResponseHandler processor;

    public CustomStringCommand(PendingResponseHandler processor) {
        this.processor = processor;
    }

    @Override
    public void process(ActionContext ctx) {
        ObjectVector list = DisclaimerCommand.parseDisclaimers(ctx);
        processor.onResponse(list);
    }

    @Override
    public String toString() {
        return "CustomStringCommand[" + hashCode() + ", " + "m_processor=" + this.processor + "]";
    }
}
