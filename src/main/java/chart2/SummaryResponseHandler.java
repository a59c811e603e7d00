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
        // Only an explicit false SUCCESS is an error; otherwise TEXT carries the transaction id.
        if (FieldTags.SUCCESS.has(ss) && !FieldTags.SUCCESS.isTrue(ss)) {
            listener.onError(FieldTags.TEXT.get(ss));
        } else {
            String txId = FieldTags.TEXT.get(ss);
            String filtered = FieldTags.FILTERED.get(ss);
            String unfiltered = FieldTags.UNFILTERED.get(ss);
            String forAutoExercise = FieldTags.FOR_AUTO_EXERCISE.get(ss);
            String errors = FieldTags.ERRORS.get(ss);

            OptionExerciseFilterViewModel summary = new OptionExerciseFilterViewModel(txId, filtered, unfiltered, forAutoExercise, errors);
            listener.onSummary(summary);
        }
    }
}
