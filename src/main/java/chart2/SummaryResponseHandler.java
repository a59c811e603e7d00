package chart2;

import app.command.ResponseHandler;
import fix.tag.FieldTags;
import fix.message.ActionContext;
import fix.message.SettingsStore;

public class SummaryResponseHandler implements ResponseHandler {

    public final SummaryListener listener;

    public SummaryResponseHandler(SummaryListener listener) {
        this.listener = listener;
    }

    @Override
    public void process(ActionContext ac) {
        SettingsStore ss = ac.getSettingsStore();
        // Only an explicit false SUCCESS is an error (TEXT is its message); otherwise the reply is the summary.
        if (FieldTags.SUCCESS.has(ss) && !FieldTags.SUCCESS.isTrue(ss)) {
            listener.onError(FieldTags.TEXT.get(ss));
        } else {
            listener.onSummary(new ChartSummary(ss));
        }
    }
}
