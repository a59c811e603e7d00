package contract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.CoreUtils;
import utils.MessageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Bond search filters: the groups (issuer, rating, maturity, ...) that the bond details reply
 * offers, each with its values, and the JSON that a filtered contract request carries:
 * {"nonTradable": true|false, "filters": [{"id": groupId, "value": code}, ...]}; either part is
 * left out when not given.
 */
public final class BondFilter {

	private BondFilter() {
	}

	/** One choosable value of a group; the spinner shows its label. */
	public static class Value implements ContractUtils.ContractSelectedItem {
		public final String groupId;
		public final String code;
		public final String label;

		public Value(String code, String label) {
			this(null, code, label);
		}

		public Value(String groupId, String code, String label) {
			this.groupId = groupId;
			this.code = code;
			this.label = label == null ? code : label;
		}

		public String getGroupId() {
			return groupId;
		}

		public String getCode() {
			return code;
		}

		public String getLabel() {
			return label;
		}

		@Override
		public Object getIssuerCode() {
			return code;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Value)) {
				return false;
			}
			Value other = (Value) o;
			return CoreUtils.stringsEqual(groupId, other.groupId) && CoreUtils.stringsEqual(code, other.code);
		}

		@Override
		public int hashCode() {
			return (groupId == null ? 0 : groupId.hashCode() * 31) + (code == null ? 0 : code.hashCode());
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/** A filter group with its values; defaultValue is the one the server marked. */
	public static class Group {
		public final String id;
		public final String label;
		public final List values;
		public final Value defaultValue;

		public Group(String id, String label, List values, Value defaultValue) {
			this.id = id;
			this.label = label;
			this.values = values;
			this.defaultValue = defaultValue;
		}

		/** Builds a group from a GROUP_SEPARATOR list of "code" or "code;true" items (see TypeGroupSection). */
		public static Group parse(String id, String label, String spec) {
			List values = new ArrayList();
			Value defaultValue = null;
			TypeGroupSection.TypeGroup group = TypeGroupSection.parseGroup(spec);
			if (group != null) {
				for (Object code : group.getValues()) {
					Value value = new Value(id, (String) code, (String) code);
					values.add(value);
					if (CoreUtils.objectsEqual(code, group.getDefaultValue())) {
						defaultValue = value;
					}
				}
			}
			return new Group(id, label, values, defaultValue);
		}

		public String getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}

		public List getValues() {
			return values;
		}

		public Value getDefaultValue() {
			return defaultValue;
		}
	}

	/** The JSON of a filtered request, or null when neither part is given. */
	public static JSONObject toJson(Boolean nonTradable, List values) {
		if (nonTradable == null && values == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject();
			if (nonTradable != null) {
				json.put("nonTradable", nonTradable.booleanValue());
			}
			if (values != null) {
				JSONArray filters = new JSONArray();
				for (Object o : values) {
					Value value = (Value) o;
					JSONObject filter = new JSONObject();
					filter.put("id", value.getGroupId());
					filter.put("value", value.getCode());
					filters.put(filter);
				}
				json.put("filters", filters);
			}
			return json;
		} catch (JSONException e) {
			MessageUtils.logError("BondFilter.toJson: " + e);
			return null;
		}
	}

	/** The value of the group that the JSON of an earlier request chose, or null. */
	public static Value valueFromJson(String groupId, JSONObject json) {
		if (json == null) {
			return null;
		}
		JSONArray filters = json.optJSONArray("filters");
		if (filters == null) {
			return null;
		}
		for (int i = 0; i < filters.length(); i++) {
			JSONObject filter = filters.optJSONObject(i);
			if (filter != null && CoreUtils.stringsEqual(groupId, filter.optString("id", null))) {
				String code = filter.optString("value", null);
				return new Value(groupId, code, code);
			}
		}
		return null;
	}
}
