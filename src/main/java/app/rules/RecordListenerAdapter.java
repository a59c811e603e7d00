/*
 * Routes replies to a TextListener: a failure message goes to onText, and a successful reply is
 * parsed into a ScanResultParser and passed to onRecords.
 */
package app.rules;

import app.command.ApiRequest;
import fix.message.ActionContext;

public class RecordListenerAdapter extends ApiRequest {
    public final TextListener listener;

    public RecordListenerAdapter(TextListener listener) {
        this.listener = listener;
    }

    @Override
    public void failWithMessage(String response) {
        listener.onText(response);
    }

    @Override
    public void dispatch(ActionContext v2) {
        listener.onRecords(new ScanResultParser(v2));
    }
}
