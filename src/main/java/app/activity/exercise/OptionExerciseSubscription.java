/*
 * Drives the option exercise web page and filters the messages it exchanges. onInitialize destroys
 * any earlier loader and loads a new OptionExerciseRestWebApp, and onRelease destroys the loader
 * before the base release runs. preProcessReceivedData branches on the message type. HS becomes a
 * setAttribs action carrying this page's handshake payload, which is built from webParams'
 * contract id. In PR messages, a server close-tool request finishes the activity and prompts are
 * echoed back. BT payloads pass through, and all other types are dropped by returning null.
 * sendUserInput wraps data in a user_input action.
 */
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


public class OptionExerciseSubscription extends WebDrivenSubscription
{
	/**
	 * Supplies the contract id string placed in the handshake.
	 */
	public WebAppParams webParams;
	/**
	 * The current page loader, null until the first onInitialize.
	 */
	public RestWebAppUrlLogic urlLogic;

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

	public String getLaunchArgs()
	{
		return null;
	}

	public void sendUserInput(JSONObject userData) throws JSONException
	{
		JSONObject json = new JSONObject();
		// The message has the form {"action":"user_input","data":...}, with the caller's object
		// nested as data.
		json.put("action", "user_input");
		json.put("data", userData);
		sendToWebApp(json.toString());
	}

	/** The handshake carries the contract (CEX) of the position to exercise. */
	@Override
	public HandshakePayload getWebDrivenHandler()
	{
		return new CexMessage(null, null, webParams.getConidExStr());
	}

	@Override
	public WebDrivenCommand.Type getCommandType()
	{
		return WebDrivenCommand.Type.OPTION_EXERCISE;
	}

	/** First host attach: the loader builds and loads the page (the base's command carries the server replies). */
	@Override
	public void onInitialize()
	{
		webAppReady.set(false);
		if (urlLogic != null)
		{
			urlLogic.destroy();
		}
		// The loader is built with a fresh WebAppParams instance, not webParams.
		RestWebAppLoader logic = new OptionExerciseRestWebApp(RestWebAppType.OPTION_EXERCISE, new WebAppParams());
		logic.loadUrl();
		urlLogic = logic;
	}

	@Override
	public String loggerName()
	{
		return "OptionExerciseSubscription";
	}

	@Override
	public String preProcessReceivedData(JSONObject messageJson)
	{
		try
		{
			// A message without a P object throws here, even for HS, and ends in the catch, so
			// null is returned after logging.
			JSONObject finalJson = messageJson.getJSONObject("P");
			final String type = messageJson.getString("T");
			JSONObject json = new JSONObject();
			if (type.equals("HS"))
			{
				// The attributes are the payload of this page's handshake.
				String handshake = getWebDrivenHandler().buildMessage(null);
				// The handshake text is parsed and its P object becomes the data. If the handshake
				// is null, a null data value leaves the data key out.
				JSONObject attributes = handshake != null ? new JSONObject(handshake).optJSONObject("P") : null;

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
					// optString gives an empty string when param is missing, which never matches.
					// Every server action returns null, so nothing is forwarded.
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
			// Returns either the setAttribs wrapper for HS or the unchanged P object for BT, as
			// text.
			return finalJson.toString();
		}
		catch (JSONException e)
		{
			logger().log(e.getMessage(), true);
		}
		return null;
	}

	@Override
	public void onRelease()
	{
		// Destroys the loader before the base unregisters the command.
		if (urlLogic != null)
		{
			urlLogic.destroy();
		}
		super.onRelease();
	}

	/**
	 * The loader is not reloadable, does not share session and does not auto-login (flags no base
	 * hook reads); common parameters are added to the composed URL.
	 */
	public class OptionExerciseRestWebApp extends RestWebAppInitDataLogic
	{
		/**
		 * Binds the loader to the enclosing subscription as its owner.
		 */
		public OptionExerciseRestWebApp(RestWebAppType type, WebAppParams params)
		{
			super(OptionExerciseSubscription.this, type, params);
		}

		public boolean isReloadable()
		{
			return false;
		}

		public boolean isSessionShared()
		{
			return false;
		}

		public boolean isAutoLogin()
		{
			return false;
		}

		@Override
		public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams params)
				throws RestWebAppUrlLogic.URLComposeException
		{
			// Common parameters are appended to the URL builder returned by the base composition.
			return UrlParams.appendCommonParams(super.composeUrl(params));
		}
	}
}
