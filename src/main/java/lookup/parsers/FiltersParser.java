/*
 * Reads the "filters" array from a JSON response and passes it to its listener. A null object, or
 * a missing or non-array key, is reported through onError instead.
 */
package lookup.parsers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.command.JsonCommand;

import fix.message.ActionContext;

public class FiltersParser extends JsonCommand
{
	public final FiltersListener listener;

	public FiltersParser(FiltersListener listener)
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
			// A null response goes to onError and stops, so onFilters is never called with missing
			// data.
			failWithMessage("Arrived JSONObject is null");
			return;
		}

		try
		{
			// getJSONArray throws JSONException if the key is absent or not an array; only that
			// exception is caught, so exceptions thrown inside onFilters propagate.
			JSONArray jsonArray = json.getJSONArray("filters");
			listener.onFilters(jsonArray);
		} catch (JSONException e)
		{
			failWithMessage("Can not parse Filters because, " + e.getMessage());
		}
	}

	public interface FiltersListener
	{
		void onError(String message);

		void onFilters(JSONArray array);
	}
}
