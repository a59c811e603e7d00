/*
 * An SD request that also sends its filter strings as a JSON options list in the DATA tag.
 */
package lookup.parsers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fix.tag.FieldTags;

public class InstrumentsRequest extends SdRequest
{
	public InstrumentsRequest(String filterName, String... filters) throws JSONException
	{
		super(filterName);
		add(FieldTags.DATA.of(buildOptions(filters).toString()));
	}

	public final JSONObject buildOptions(String... attributes) throws JSONException
	{

		JSONArray jsFilters = new JSONArray();

		// Passing "a" and "b" gives {"options":["a","b"]}; passing no filters, or an explicit
		// null, gives {"options":[]}.
		if (attributes != null)
			for (String n : attributes)
				jsFilters.put(n);

		JSONObject jso = new JSONObject();
		jso.put("options", jsFilters);

		return jso;
	}
}
