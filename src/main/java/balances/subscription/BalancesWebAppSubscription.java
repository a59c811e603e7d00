package balances.subscription;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import org.json.JSONObject;

import text.CoreUtils;

import app.activity.webdriver.WebDrivenHost;
import app.activity.webdriver.WebDrivenHostView;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;

import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

import sab.gt.app.TwsApp;

import webdriver.HandshakePayload;
import webdriver.RestWebAppType;
import webdriver.WebDrivenCommand;

/**
 * Balances web app. It reloads when the portfolio pages editor closes; its server command (type
 * BALANCES) is the web-driven base's.
 */
public class BalancesWebAppSubscription extends RestWebAppSubscription
{

	public final BroadcastReceiver portfolioClosedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The filter registered in the constructor uses the same action, so this check only
			// guards against a mismatched intent.
			if (CoreUtils.stringsEqual(intent.getAction(), "PortfolioPagesEditorClosed"))
			{
				// portfolio pages were edited: reload the web app
				refreshWebApp();
			}
		}
	};

// ------------------------------------------------------------------------------------------------------------------------------------------------------

	public BalancesWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params)
	{
		super(key, params);
		// The receiver is registered here and unregistered in onDestroy. Both must use the same
		// application-context LocalBroadcastManager, or the receiver leaks.
		LocalBroadcastManager.getInstance(TwsApp.getInstance()).registerReceiver(portfolioClosedReceiver, new IntentFilter("PortfolioPagesEditorClosed"));
	}

	/** While paused the server replies are not taken (the web-driven base's pause; RestWebAppSubscription keeps the page). */
	@Override
	public void onSubscriptionPause()
	{
		releaseWebDriven(false);
	}

	@Override
	public RestWebAppUrlLogic createUrlLogic()
	{
		return new BalancesUrlLogic(this, RestWebAppType.BALANCES, webAppParams);
	}

	@Override
	public HandshakePayload getWebDrivenHandler()
	{
		// The handshake uses this subscription's id and sends no extra payload fields.
		return new HandshakePayload(webAppVersion(), null)
		{
			@Override
			public void fillPayload(JSONObject payload)
			{
				// nothing to add
			}
		};
	}

	@Override
	public WebDrivenCommand.Type getCommandType()
	{
		return WebDrivenCommand.Type.BALANCES;
	}
	
	@Override
	public String loggerName()
	{
		return "BalancesWebAppSubscription";
	}

	@Override
	public String getResponseData(JSONObject webDrivenResponse)
	{
		return preProcessReceivedData(webDrivenResponse);
	}

	/**
	 * The receiver is unregistered before the base release (which also unsets the server command
	 * of the page), so no reload can start during teardown.
	 */
	@Override
	public void onRelease()
	{
		LocalBroadcastManager.getInstance(TwsApp.getInstance()).unregisterReceiver(portfolioClosedReceiver);
		super.onRelease();
	}

	/**
	 * URL logic with every optional web UI feature turned off. Only SSO skipping is decided at
	 * runtime.
	 */
	public static class BalancesUrlLogic extends RestWebAppInitDataLogic
	{
		public BalancesUrlLogic(WebDrivenHost host, RestWebAppType type, WebAppParams params)
		{
			super(host, type, params);
		}

		@Override
		public boolean showsToolbar()
		{
			return false;
		}

		public boolean showsTitle()
		{
			return false;
		}

		public boolean showsBackButton()
		{
			return false;
		}

		public boolean showsProgress()
		{
			return false;
		}

		@Override
		public boolean shouldSkipSso()
		{
			return WebDrivenHostView.isSsoDisallowed();
		}

		@Override
		public boolean allowsZoom()
		{
			return false;
		}

		public boolean allowsExternalLinks()
		{
			return false;
		}

		public boolean usesCache()
		{
			return false;
		}

		public boolean reloadsOnResume()
		{
			return false;
		}

		public boolean sendsLocale()
		{
			return false;
		}
	}
}
