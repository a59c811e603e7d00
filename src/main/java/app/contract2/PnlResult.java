/*
 * Parses the JSON carried in a response's JSON_DATA tag. The object's "data" array becomes a list
 * of StyledRow items in array order, each holding a name, an optional value and an optional style.
 */
package app.contract2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fix.message.ActionContext;
import fix.tag.FieldTags;

public class PnlResult {
	public final List items;

	public PnlResult(List row) {
		items = row;
	}

	public static PnlResult parse(ActionContext response) throws JSONException {
		String raw = FieldTags.JSON_DATA.get(response.getSettings());
				
		JSONObject root = new JSONObject(raw);
		// getJSONArray throws JSONException when "data" is missing or not an array, and the
		// exception passes to the caller.
		JSONArray entries = root.getJSONArray("data");
		
		List temp = new ArrayList(entries.length());
		for (int i = 0; i < entries.length(); i++) {
			JSONObject jsoLine = entries.getJSONObject(i);
			StyledRow row = new StyledRow(jsoLine);
			temp.add(row);
		}
		return new PnlResult(temp);
	}
	
	public List getItems() {
		return items;
	}

	public static class StyledRow {
		public final String value;
		public final String name;
		public final String style;
		
		public StyledRow(JSONObject jsoLine) throws JSONException {
			// N is required, since getString throws without it, while V and S become null when
			// absent; a row with no S counts as unstyled.
			name = jsoLine.getString("N");
			value = jsoLine.has("V") ? jsoLine.getString("V") : null;
			style = jsoLine.has("S") ? jsoLine.getString("S") : null;
		}

		public boolean isUnstyled() {
			return style == null;
		}

		public boolean isBold() {
			return "bold".equals(style);
		}
		
		public boolean isList() {
			return "list".equals(style);
		}
		
		public boolean isWarning() {
			return "warn".equals(style);
		}
		
		public String getName() {
			return name;
		}
		
		public String getValue() {
			return value;
		}
	}
}
