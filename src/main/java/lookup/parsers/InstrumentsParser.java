/*
 * Reads the "instruments" array from a JSON response and passes it to its listener. A null object,
 * or a missing or non-array key, is reported through onError instead.
 */
package lookup.parsers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.command.JsonCommand;

import fix.message.ActionContext;

public class InstrumentsParser extends JsonCommand
{
	public final InstrumentsListener listener;

	public InstrumentsParser(InstrumentsListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void failWithMessage(String message)
	{
		listener.onError(message);
	}

	@Override
	public void handleJson(JSONObject json, ActionContext cb)
	{
		if (json == null)
		{
			// A null response goes to onError and stops, so onInstruments is never called with
			// missing data.
			failWithMessage("Arrived JSONObject is null");
			return;
		}

		try
		{
			// getJSONArray throws JSONException if the key is absent or not an array; only that
			// exception is caught here.
			JSONArray jsonArray = json.getJSONArray("instruments");
			listener.onInstruments(jsonArray);
		} catch (JSONException e)
		{
			failWithMessage("Can not parse Instruments because, " + e.getMessage());
		}
	}

	public interface InstrumentsListener
	{
		void onError(String message);

		void onInstruments(JSONArray array);
	}
}
