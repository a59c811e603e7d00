package bot.command;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sab.gt.activity.ibbot.IBBotFragment;
import app.activity.webdriver.WebDrivenHostView;
import app.activity.webdriver.WebDrivenSubscription;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.orders.OrderDataParcelable;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;

import app.shared.activity.login.LanguageManager;
import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeUtils;

import text.CoreUtils;

import utils.BuildInfo;
import utils.MessageUtils;

import webdriver.HandshakePayload;
import webdriver.WebDrivenCommand;

public class BotSubscription extends WebDrivenSubscription
{
	/**
	 * These static switches are shared by every subscription and decide which features getFeatures
	 * announces.
	 */
	public static boolean defineEnabled = true;
	public static boolean roRwEnabled = false;

	public String conId;
	public OrderDataParcelable orderData;
	public String intent;
	public Bundle intentParameters;

	public String originId;
	
	public String messageId = null;
	
	public BotSubscription(BaseSubscription.SubscriptionKey key)
	{
		super(key);
	}

	/** The page's start file (the web-driven base has no start page hook). */
	public String getStartPage()
	{
		return "index.html";
	}

	/** The features announced to the page (no base hook: the page's own list). */
	public List getFeatures()
	{
		List features = new ArrayList();

		PersistentSettingsApi userPersistent = UserPersistentStorage.getInstance();
		if (userPersistent != null && userPersistent.hasIbbotUserState())
		{
			// Reading this state also decrements it, so every call that sees it uses up one
			// NEW_USER announcement.
			userPersistent.decrementIbbotUserState();
			features.add("NEW_USER");
		}
		
		// With no message id yet received, the web app is told to force a fresh subscription.
		if (messageId == null)
			features.add("FORCE_SUBSCRIBE");
		if (defineEnabled)
			features.add("DEFINE");
		if (roRwEnabled)
			features.add("RO_RW");

		features.add("BOT2_1");
		features.add("SSO");
		return features;
	}

	public boolean isReusable()
	{
		return true;
	}
	
	public final void sendClearAction() throws JSONException
	{
		JSONObject data = new JSONObject();
		data.put("action", "clear");

		WebDrivenHostView activity = webDrivenHost();
		if (activity != null)
			activity.sendToWebApp(data.toString());
	}

	public void setConId(String conId)
	{
		this.conId = conId;
	}

	public void setOrderData(OrderDataParcelable orderData)
	{
		this.orderData = orderData;
	}

	public void setIntent(String intent, Bundle params)
	{
		this.intent = intent;
		this.intentParameters = params;
	}
	
	public void setOriginId(String originId) {
		this.originId = originId;
	}
    
	/** The handshake of the bot page (the web-driven base sends it). */
	@Override
	public HandshakePayload getWebDrivenHandler()
    {
		// An intent wins when one is set; otherwise the startup is built from the order data.
		if (CoreUtils.isEmpty(intent))
	    	return new OrderBotCommand(webAppVersion(), messageId, originId, conId, orderData);
	    return new IntentCommand(webAppVersion(), messageId, intent, intentParameters);
    }

	/**
	 * A page action the base doesn't handle: translated for the bot server (translateOutgoing) and
	 * sent on the base's server path (a message with its "T" type).
	 */
	@Override
	public void onWebAppMessage(String type, JSONObject data)
	{
		try
		{
			String outgoing = translateOutgoing(new JSONObject().put("data", data), type);
			if (outgoing != null)
				onWebAppMessage(outgoing);
		}
		catch (JSONException e)
		{
			MessageUtils.logWithFlag(e.getMessage(), true);
		}
	}

	/** A bot server reply on its way to the page (translateIncoming). */
	@Override
	public String preProcessReceivedData(JSONObject response)
	{
		return translateIncoming(response);
	}

	/** The server asks to open a link ("url-open" with its "url"), as the page's openURL does. */
	public final void handleUrlOpen(JSONObject params) throws JSONException
	{
		openUrl(params.getString("url"), true, null);
	}

	@Override
	public WebDrivenCommand.Type getCommandType()
	{
		return WebDrivenCommand.Type.BOT;
	}

	public String translateOutgoing(JSONObject message, String messageType) throws JSONException
	{
		JSONObject response = new JSONObject();
		// The "data" object is read before the type is checked, so every message type needs it or
		// the call throws JSONException.
		JSONObject params = message.getJSONObject("data");

		// Only input, action and feedback messages are forwarded; the other types return null and
		// nothing is sent.
		if (messageType.equals("userInput") || messageType.equals("action"))
		{
			response.put("T", "IN");
			response.put("P", params);
			return response.toString();
		}
		else if (messageType.equals("vrStart") || messageType.equals("vrEnd"))
		{
		}
		else if (messageType.equals("feedback"))
		{
			response.put("T", "FB");
			response.put("P", params);
			return response.toString();
		}
		else if (messageType.equals("openURL"))
		{
			String url = params.getString("url");
			// The web app asks the host to open the link, and nothing is sent upstream.
			openUrl(url, true, null);
		}
		return null;
	}

	/** The page's own settings: the features it may use and the protocol version (setAttribs). */
	public JSONObject addBaseAttributes(JSONObject data) throws JSONException
	{
		data.put("features", new JSONArray(getFeatures()));
		data.put("version", webAppVersion());
		return data;
	}

	/** How the page is drawn: the colour theme, the app language and the text direction. */
	public JSONObject addDisplayAttributes(JSONObject data) throws JSONException
	{
		Activity activity = activity();
		if (activity != null)
			data.put("theme", ThemeUtils.getThemeName(activity));
		data.put("lang", LanguageManager.getAppLanguageTag());
		data.put("rtl", BaseUIUtil.isRtlLayout());
		return data;
	}

	/** Who hosts the page: the platform and the app version. */
	public JSONObject addHostAttributes(JSONObject data) throws JSONException
	{
		data.put("platform", "android");
		data.put("appVersion", BuildInfo.instance().versionName());
		return data;
	}

	public String translateIncoming(JSONObject message)
	{
		try
		{
			JSONObject params = message.getJSONObject("P");
			String type = message.getString("T");

			JSONObject converted = null;
			if (type.equals("HS"))
			{
	            if (params.has("FG"))
	            {
	                int flags = Integer.parseInt(params.getString("FG"));
	                // Bit 0 of FG clears the web view before the attributes go out; bit 2 requires
	                // AID and AK to be present.
	                if ((flags & 1) == 1)
	                    sendClearAction();
	                if (((flags >> 2) & 1) == 1)
	                {
	                    // values are read but not used; a missing field still aborts the handshake
	                    params.getString("AID");
	                    params.getString("AK");
	                }
	            }

				JSONObject data = new JSONObject();
				data = addBaseAttributes(data);
				data = addDisplayAttributes(data);
				data = addHostAttributes(data);
				data.put("mic", false);
				// The attribute order matters: each add step builds on the object returned by the
				// step before it.
				data.put("size", 16);
				data.put("animationDisabled", IBBotFragment.lowPerformance() || AppConfig.instance.animationsDisabled());

				converted = new JSONObject();
				converted.put("action", "setAttribs");
				converted.put("data", data);
			}
			else if (type.equals("BT"))
			{
				// The last message id is kept so that createCommand and getFeatures can use it
				// when reconnecting.
				messageId = params.getString("MID");
				JSONObject content = params.getJSONObject("CT");

				converted = new JSONObject();
				converted.put("action", "message");
				converted.put("data", content);
			}
			else if (type.equals("NA"))
			{
				messageId = params.getString("MID");
				if ("url-open".equals(params.getString("action")))
					handleUrlOpen(params);
			}
			return converted != null ? converted.toString() : null;
		}
		catch (JSONException e)
		{
			// Any missing or malformed field is logged and the message is dropped with a null
			// result.
			MessageUtils.logWithFlag(e.getMessage(), true);
		}
		return null;
	}	
}
