package balances.subscription;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import control.Control;

import org.json.JSONObject;

import text.CoreUtils;

import app.activity.base.ActivityHost;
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
 * Balances web app. It reloads when the portfolio pages editor closes, and it registers its own
 * command with Control while initialized.
 */
public class BalancesWebAppSubscription extends RestWebAppSubscription
{
	public WebDrivenCommand balancesCommand;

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
				reloadWebApp(false);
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

	@Override
	public void onSubscriptionPause()
	{
		pauseWebApp();
	}

	@Override
	public RestWebAppUrlLogic createUrlLogic()
	{
		return new BalancesUrlLogic(this, RestWebAppType.BALANCES, webAppParams);
	}

	@Override
	public void onDestroy(ActivityHost host)
	{
		// The receiver is unregistered before super.onDestroy, so no reload can start during
		// teardown.
		LocalBroadcastManager.getInstance(TwsApp.getInstance()).unregisterReceiver(portfolioClosedReceiver);
		super.onDestroy(host);
	}

	@Override
	public HandshakePayload getWebDrivenHandler()
	{
		// The handshake uses this subscription's id and sends no extra payload fields.
		return new HandshakePayload(getHandshakeId(), null)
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
	public void onInitialize()
	{
		super.onInitialize();
		prepareWebApp();
		// The command is kept in balancesCommand so onRelease can unset the same instance that was
		// set here.
		WebDrivenCommand cmd = new WebDrivenCommand(getCommandKey(), getCommandListener(), getCommandType().type());
		Control.getInstance().setCommand(cmd);
		this.balancesCommand = cmd;		
	}

	@Override
	public String loggerName()
	{
		return "BalancesWebAppSubscription";
	}

	@Override
	public String getResponseData(JSONObject webDrivenResponse)
	{
		return extractData(webDrivenResponse);
	}

	@Override
	public void onRelease()
	{
		// If onRelease runs before onInitialize, balancesCommand is still null here.
		Control.getInstance().unsetCommand(balancesCommand);
		releaseWebApp();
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

		@Override
		public boolean showsTitle()
		{
			return false;
		}

		@Override
		public boolean showsBackButton()
		{
			return false;
		}

		@Override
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

		@Override
		public boolean allowsExternalLinks()
		{
			return false;
		}

		@Override
		public boolean usesCache()
		{
			return false;
		}

		@Override
		public boolean reloadsOnResume()
		{
			return false;
		}

		@Override
		public boolean sendsLocale()
		{
			return false;
		}
	}
}
