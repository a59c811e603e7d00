package app.activity.exercise;

import android.app.Activity;

import text.CoreUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.activity.webdriver.WebDrivenSubscription;
import app.activity.webdriver.CexMessage;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppLoader;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.UrlParams;

import webdriver.HandshakePayload;
import webdriver.RestWebAppType;
import webdriver.WebDrivenCommand;

import control.Control;

/**
 * Drives the option-exercise web app: loads its URL, registers a command with Control and routes
 * messages between app and web app.
 */
public class OptionExerciseSubscription extends WebDrivenSubscription
{
	public WebAppParams webParams;
	public RestWebAppUrlLogic urlLogic;
	public WebDrivenCommand command;

	public OptionExerciseSubscription(BaseSubscription.SubscriptionKey activityId, WebAppParams params)
	{
		super(activityId);
		webParams = params;
	}

	public String handlePrompt(JSONObject promptJson)
	{
		// the prompt is passed back unchanged
		return promptJson.toString();
	}

	@Override
	public String getLaunchArgs()
	{
		return null;
	}

	@Override
	public void sendUserInput(JSONObject userData) throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("action", "user_input");
		json.put("data", userData);
		sendToWebApp(json.toString());
	}

	@Override
	public HandshakePayload createWebCommandSender()
	{
		return new CexMessage(getWebAppId(), null, webParams.getConidExStr());
	}

	@Override
	public WebDrivenCommand.Type getCommandType()
	{
		return WebDrivenCommand.Type.OPTION_EXERCISE;
	}

	@Override
	public void start()
	{
		webAppReady.set(false);
		if (urlLogic != null)
		{
			urlLogic.destroy();
		}
		// The loader gets fresh WebAppParams; the stored webParams are used only for the handshake
		// conid.
		RestWebAppLoader logic = new OptionExerciseRestWebApp(RestWebAppType.OPTION_EXERCISE, new WebAppParams());
		logic.loadUrl();
		urlLogic = logic;
		initWebApp();

		// The command is stored so stop() can unregister the same instance.
		WebDrivenCommand command = new WebDrivenCommand(getCommandId(), getCommandCallback(), getCommandType().type());
		Control.getInstance().setCommand(command);
		this.command = command;
	}

	@Override
	public String loggerName()
	{
		return "OptionExerciseSubscription";
	}

	/**
	 * HS is answered with handshake attributes, PR is handled here and answered only for prompts,
	 * BT passes its payload through, and any other type returns null.
	 */
	@Override
	public String handleMessage(JSONObject messageJson)
	{
		try
		{
			// P and T are read first, so a message missing either ends in the JSONException
			// handler and returns null.
			JSONObject finalJson = messageJson.getJSONObject("P");
			final String type = messageJson.getString("T");
			JSONObject json = new JSONObject();
			if (type.equals("HS"))
			{
				JSONObject attributes = wrapHandshake(addHandshakeAttributes(new JSONObject()));

				json.put("action", "setAttribs");
				json.put("data", attributes);
				finalJson = json;
			}
			else if (type.equals("PR"))
			{
				String action = finalJson.getString("action");
				JSONObject data = finalJson.getJSONObject("data");

				if (CoreUtils.stringsEqual(action, "server"))
				{
					String param = data.optString("param");
					// The closetool request finishes the hosting activity; every server action
					// returns null.
					if (param.equals("tws://closetool/"))
					{
						Activity activity = activity();
						if (activity != null)
						{
							activity.finish();
							return null;
						}
					}
					return null;
				}

				if (CoreUtils.stringsEqual(action, "prompt"))
				{
					return handlePrompt(finalJson);
				}
				return null;
			}
			else if (!type.equals("BT"))
			{
				return null;
			}
			return finalJson.toString();
		}
		catch (JSONException e)
		{
			webLogger().log(e.getMessage(), true);
		}
		return null;
	}

	@Override
	public void stop()
	{
		// Unregisters the command and destroys the loader before the super stop.
		Control.getInstance().unsetCommand(command);
		if (urlLogic != null)
		{
			urlLogic.destroy();
		}
		super.stop();
	}

	/**
	 * The loader is not reloadable, does not share session and does not auto-login; common
	 * parameters are added to the composed URL.
	 */
	public class OptionExerciseRestWebApp extends RestWebAppInitDataLogic
	{
		public OptionExerciseRestWebApp(RestWebAppType type, WebAppParams params)
		{
			super(OptionExerciseSubscription.this, type, params);
		}

		@Override
		public boolean isReloadable()
		{
			return false;
		}

		@Override
		public boolean isSessionShared()
		{
			return false;
		}

		@Override
		public boolean isAutoLogin()
		{
			return false;
		}

		@Override
		public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams params)
				throws RestWebAppUrlLogic.URLComposeException
		{
			return UrlParams.appendCommonParams(super.composeUrl(params));
		}
	}
}
