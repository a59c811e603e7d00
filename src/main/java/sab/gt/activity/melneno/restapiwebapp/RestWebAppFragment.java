/*
 * Base fragment for a REST web app that builds its subscription from the web-app init data and
 * drives a currency-converter keyboard. createSubscription loads the init data and then asks the
 * subclass for a subscription that uses it. Once the view exists, a keyboard controller is bound
 * to the root view and the subscription. When the web app reports ready, the current currency and
 * selected index go to the subscription.
 */
package sab.gt.activity.melneno.restapiwebapp;

import android.os.Bundle;
import android.view.View;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.activity.webdriver.ConverterKeyboardController;
import app.activity.webdriver.WebDrivenFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

public abstract class RestWebAppFragment< T extends RestWebAppSubscription >
	extends WebDrivenFragment< T > {

	private ConverterKeyboardController m_webKeyboardLogic;

	@Override
	public T createSubscription( BaseSubscription.SubscriptionKey key, Object... oo )
	{
		// The init data has to be loaded before webappInitData() is read on the next line.
		loadInitData();

		return newSubscriptionInstance( key,
			webappInitData() );
	}

	public abstract T newSubscriptionInstance(
		BaseSubscription.SubscriptionKey key,
		WebAppParams urlParams );

	@Override
	public void onViewCreatedGuarded( View root, Bundle savedInstanceState )
		throws JSONException
	{
		super.onViewCreatedGuarded( root, savedInstanceState );

		m_webKeyboardLogic = new ConverterKeyboardController(
			root,
			subscription() );
	}

	public List< String > displayRules()
	{
		final WebAppParams params = webappInitData();
		final List< String > displayRules = ( params != null )
			? params.getDisplayRules()
			: null;

		// Callers get a read-only view of the params' list, or null when there are no params or no
		// rules.
		return ( displayRules != null )
			? Collections.unmodifiableList( displayRules )
			: null;
	}

	public void initializeUserInput(
		boolean converterTypeIsFrom,
		String amountText,
		JSONArray currenciesItems )
	{
		// The controller is only created in onViewCreatedGuarded, so this must be called after the
		// view exists.
		m_webKeyboardLogic.bindOptions(
			converterTypeIsFrom,
			amountText,
			currenciesItems );
	}

	@Override public void onWebappReady( String currentCurrency, Integer selectedCurrencyIndex )
	{
		super.onWebappReady( currentCurrency, selectedCurrencyIndex );

		subscription()
			.onOptionSelected(
				currentCurrency,
				selectedCurrencyIndex );
	}
}
