/*
 * Handles a price-probability reply. Every repeated group keyed by the probability tag becomes a
 * PriceProbability, and the resulting list goes to the listener. The listener gets the error text
 * instead only when the list is empty and the reply carries one.
 */
package app.study;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

import app.command.ApiRequest;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.MessageUtils;
import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.message.SettingsStore;

public class ProbabilityCommand extends ApiRequest {
    public static final int[] PROBABILITY_KEYS = {FieldTags.probabilityTag.id()};

    public final ProbabilityCallback listener;

    public ProbabilityCommand(ProbabilityCallback listener) {
        this.listener = listener;
    }

    @Override
    public void failWithMessage(String apiError) {
        listener.onError(apiError);
    }

    @Override
    public void dispatch(ActionContext ctx) {

        AbstractCollection<SettingsStore> probabilities = MessageUtil.readAll(PROBABILITY_KEYS, ctx.getMessage());

        List<PriceProbability> dispatch = new ArrayList<PriceProbability>(probabilities.size());

        // An entry whose probability is not a number is logged and kept as a null slot. The list
        // therefore keeps one position per group and can hold nulls.
        for (SettingsStore pr : probabilities) {
            try {
                dispatch.add(new PriceProbability(pr));
            } catch (NumberFormatException e) {
                MessageUtils.logErrorWithCause("Error parsing price probability:" + e, e);
                dispatch.add(null);
            }
        }

        String apiError = FieldTags.errorTag.readValue(ctx.getSettings());

        // An empty list with no error text is still delivered through onResult.
        if (dispatch.isEmpty() && CoreUtils.isNotBlank(apiError)) {
            listener.onError(apiError);
        } else {
            listener.onResult(dispatch);
        }
    }
}
