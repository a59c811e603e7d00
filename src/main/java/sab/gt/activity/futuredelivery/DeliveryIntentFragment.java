/*
 * Web-driven fragment whose DeliverySubscription carries a delivery id taken from the intent. The
 * id is the conidExchange extra; when that is empty, it is the text after the first '=' of a URI
 * query that starts with "conid". createSubscription sets the id once. onNewIntent replaces the
 * arguments, sets the id again and reloads. After the view is created, a privacy mode snackbar is
 * shown over the web view.
 */
package sab.gt.activity.futuredelivery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import text.CoreUtils;

import org.json.JSONException;

import app.activity.base.ViewState;
import app.activity.webdriver.WebDrivenFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;

import app.delivery.DeliverySubscription;

import utils.PrivacyModeSnackbar;
import utils.MessageUtils;

import webdriver.WebAppType;

public class DeliveryIntentFragment extends WebDrivenFragment<DeliverySubscription> {
	private static final String CONID_TAG = "conid";
	
	@Override
	public DeliverySubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
		DeliverySubscription subscription = new DeliverySubscription(subscriptionKey);
		// The arguments must not be null.
		String deliveryId = this.getArguments().getString("sab.gt.activity.conidExchange");
		if (CoreUtils.isEmpty(deliveryId)) {
			String s = this.getArguments().getString("sab.gt.uri.query");
			if (s != null && s.startsWith(CONID_TAG)) {
				// Example: the query "conid=12345" gives "12345". With no '=' the index is -1, so
				// the whole query is kept.
				deliveryId = s.substring(s.indexOf('=') + 1);
			}
		}
		subscription.setDeliveryId(deliveryId);
		return subscription;
	}

	public static DeliveryIntentFragment createFragmentInstance(Bundle bundle) {
		DeliveryIntentFragment fragment = new DeliveryIntentFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public ViewState backPressActionForLoadedWebApp() {
		// A back press on the loaded web app returns VISIBLE.
		return ViewState.VISIBLE;
	}

	@Override
	public boolean closeOnNavMenuClick() {
		return true;
	}

	@Override
	public String loggerName() {
		return "DeliveryIntentFragment";
	}

	@Override
	public WebAppType webappType() {
		return WebAppType.IServer_AccountSupport_SSO;
	}

	/*
	 * Points the subscription at the conid of the new intent and reloads it.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// The arguments are replaced first, so the lookup below reads the new intent.
		this.setArguments(intent.getExtras());
		DeliverySubscription sub = this.subscription();
		if (sub != null) {
			// The conid extra is read first, then the URI query, as in createSubscription.
			String deliveryId = getArguments().getString("sab.gt.activity.conidExchange");
			if (CoreUtils.isEmpty(deliveryId)) {
				String s = getArguments().getString("sab.gt.uri.query");
				if (s != null && s.startsWith(CONID_TAG)) {
					deliveryId = s.substring(s.indexOf('=') + 1);
				}
			}
			sub.setDeliveryId(deliveryId);
			// Reloaded so that the new id takes effect.
			sub.reload();
		} else {
			MessageUtils.logError("DeliveryIntentFragment.onNewIntent can't process onNewIntent event properly. Subscription was not found");
		}
	}

	@Override
	public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
		super.onViewCreatedGuarded(view, savedInstanceState);
		// The snackbar is anchored to the web view inside the content view.
		new PrivacyModeSnackbar().showForFragment(this, this.contentView().findViewById(R.id.tws_web_view));
	}
}
