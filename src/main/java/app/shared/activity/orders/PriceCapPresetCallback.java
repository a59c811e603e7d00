/*
 * Callback for a price-cap preset request. A failure is logged, shown as a long toast and passed
 * to the listener's onFailure. A response is parsed into a PriceCapPreset and passed to onResult.
 * The listener must be set before either call.
 */
package app.shared.activity.orders;

import android.widget.Toast;

import app.command.ApiRequest;
import app.config.AppServices;

import utils.MessageUtils;
import utils.StringCallback;

import fix.message.ActionContext;

public class PriceCapPresetCallback extends ApiRequest {

	public StringCallback listener;

	public PriceCapPresetCallback(StringCallback listener) {
		this.listener = listener;
	}

	@Override
	public void failWithMessage(String errorMessage) {
		MessageUtils.logError("PriceCapGetPresetRequest failed: " + errorMessage);
		// The toast uses the application context from AppServices, so it does not depend on an
		// activity.
		Toast.makeText(AppServices.instance().getContext(), errorMessage, Toast.LENGTH_LONG).show();
		listener.onFailure(errorMessage);
	}

	@Override
	public void dispatch(ActionContext context) {
		PriceCapPreset priceCapPreset = PriceCapPreset.fromResponse(context);
		listener.onResult(priceCapPreset);
	}
}
