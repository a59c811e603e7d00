/*
 * A saved scanner definition: a name, an instance id, a type, a comma-separated exclusion list and
 * key-value filters. It converts to and from a compact JSON object with the keys S (type), I
 * (instance id), L (exclusions array) and F (filters object). The name is not written to the JSON,
 * so callers must supply it again to fromJson.
 */
package app.rules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.CoreUtils;
import utils.MessageUtils;

public class ScannerContent {
    public String name;
    public final String instanceId;
    public String type;
    public String exclude;
    public List filters;

    public ScannerContent(String instanceId) {
        // A new content starts with no name or type, the exclusion "All" and an empty
        // copy-on-write filter list.
        this(null, instanceId, null, "All", new CopyOnWriteArrayList());
    }

    public ScannerContent(String name, String instanceId, String type, String exclude, List filters) {
        this.name = name;
        this.instanceId = instanceId;
        this.type = type;
        this.exclude = exclude;
        this.filters = filters;
    }

    public static ScannerContent fromJson(String name, JSONObject json) {
        // Returns null when there is no JSON or the name is empty.
        if (json == null || CoreUtils.isEmpty(name))
            return null;
        String type = json.optString("S");
        String instanceId = json.optString("I");
        JSONArray excludes = json.optJSONArray("L");
        List filters = new ArrayList();
        JSONObject filterJson = json.optJSONObject("F");
        if (filterJson != null) {
            Iterator<String> i = filterJson.keys();
            while (i.hasNext()) {
                String key = i.next();
                String value = filterJson.optString(key);
                filters.add(new KeyValue(key, value));
            }
        }
        // Without L, exclude stays null. Otherwise the entries are joined with commas, so
        // ["a","b"] becomes "a,b".
        String exclude = null;
        if (excludes != null) {
            exclude = "";
            int L = excludes.length();
            for (int idx = 0; idx < L; idx += 1) {
                if (CoreUtils.isNotEmpty(exclude)) {
                    exclude = exclude + ",";
                }
                String instanceId1 = excludes.optString(idx);
                exclude = exclude + instanceId1;
            }
        }
        return new ScannerContent(name, instanceId, type, exclude, filters);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("S", type);
            json.putOpt("I", instanceId);
            // Exclusions are split back on commas, so "a,b" becomes ["a","b"]. An empty or null
            // exclude writes an empty array. putOpt skips null values, so a null type leaves S
            // out.
            json.putOpt("L", CoreUtils.isNotEmpty(exclude)
                    ? new JSONArray(exclude.split(",")) : new JSONArray());
            json.putOpt("S", type);

            if (!MessageUtils.isEmptyCollection(filters)) {
                JSONObject filtersJson = new JSONObject();
                for (Object o : filters) {
                    KeyValue filter = (KeyValue) o;

                    String value = filter.getValue();

                    // Filters with empty values are dropped, and F is written only when at least
                    // one filter remains, so a round trip loses empty filters.
                    if (CoreUtils.isNotEmpty(value))
                        filtersJson.putOpt(filter.getKey(), value);
                }
                if (filtersJson.length() > 0)
                    json.putOpt("F", filtersJson);
            }
        } catch (JSONException ex) {
            // An encoding error is only logged, and the partly filled object is still returned.
            MessageUtils.logError("ScannerContent.encodeJSON encode error " + ex.getMessage());
        }
        return json;
    }

    public String getExclude() {
        return exclude;
    }

    public void setExclude(String exclude) {
        this.exclude = exclude;
    }

    public List getFilters() {
        return filters;
    }

    public void setFilters(List filters) {
        this.filters = filters;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "" + name + ":Ins=" + instanceId + ",Ex" + exclude + ",Type=" + type + ",Filter=" + filters;
    }
}
