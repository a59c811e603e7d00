/*
 * Turns the reply to an estimated-price-range request into a callback result. Both price strings
 * are read from the reply's settings and passed to onSuccess; otherwise the reply's error text
 * goes to onError.
 */
package app.study;

import app.command.ApiRequest;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.MessageUtils;
import fix.message.ActionContext;
import fix.message.SettingsStore;

public class EstimatedPriceRangeCommand extends ApiRequest {
    public final PriceRangeCallback callback;

    public EstimatedPriceRangeCommand(PriceRangeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void failWithMessage(String apiError) {
        callback.onError(apiError);
    }

    @Override
    public void dispatch(ActionContext ctx) {
        SettingsStore st = ctx.getSettings();

        String estMinPrice = FieldTags.estMinPriceTag.read(st);
        String estMaxPrice = FieldTags.estMaxPriceTag.read(st);

        // Both bounds must be non-blank. If either one is missing, the error tag is read, logged
        // and reported instead.
        if (CoreUtils.isNotBlank(estMinPrice) && CoreUtils.isNotBlank(estMaxPrice)) {
            callback.onSuccess(estMinPrice, estMaxPrice);
        } else {
            String error = FieldTags.errorTag.readValue(ctx.getSettings());
            MessageUtils.logError("EstimatedPriceRangeCommand: no estMinPrice or estMaxPrice; error=" + error);
            failWithMessage(error);
        }
    }
}
