/*
 * Builds the startup payload for a bot session opened with an intent: fillPayload puts a "COMMAND"
 * object under "BOT", holding the intent name under "INTENT" and its parameters under
 * "INTENT_PARAMETERS", copied from a Bundle.
 */
package bot.command;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import webdriver.HandshakePayload;

public class IntentCommand extends HandshakePayload
{
	public final String intent;
	public final Bundle intentParameters;

	public IntentCommand(String payloadId, String mid, String intent, Bundle intentParameters)
	{
		super(payloadId, mid);
		this.intent = intent;
		this.intentParameters = intentParameters;
	}
	
	@Override
	public void fillPayload(JSONObject payload) throws JSONException
	{
		JSONObject jsonBot = new JSONObject();
		jsonBot.put("COMMAND", buildCommandJson());
		payload.put("BOT", jsonBot);
	}

	public final JSONObject buildCommandJson() throws JSONException
	{
		JSONObject jsonCommand = new JSONObject();
		jsonCommand.put("INTENT", intent);
		jsonCommand.put("INTENT_PARAMETERS", buildParametersJson());
		return jsonCommand;
	}

	/**
	 * A null Bundle gives an empty object rather than a missing key, and each Bundle entry is
	 * copied as its string value under the same key.
	 */
	public final JSONObject buildParametersJson() throws JSONException
	{
		JSONObject jsonParams = new JSONObject();
		if (intentParameters != null)
		{
			for (String key : intentParameters.keySet())
				jsonParams.put(key, intentParameters.getString(key));
		}
		return jsonParams;
	}
}
