/*
 * Keeps intro descriptor state as JSON records keyed by their "ID" string and converts it to and
 * from {"RECORDS":[...]} text. load and saveRecords replace the whole map, serialize writes it
 * out, and applyRecords copies stored records into matching descriptors. serialize, load and
 * saveRecords hold the map's lock, so none of them sees the map half cleared by another.
 */
package app.intro;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.webapp.Loadable;
import app.webapp.Serializable2;

import sab.gt.shared.intro.IntroDescriptor;

import text.CoreUtils;

import utils.BaseLogger;

public class IntroStorage implements Loadable, Serializable2 {
    public static final BaseLogger logger = new BaseLogger("IntroStorage");
    public final Map records = new ConcurrentHashMap();

    @Override
    public String serialize() {
        // A null input gives a fresh object that holds an empty RECORDS array to append to.
        JSONObject parseStorage = parseStorage(null);
        synchronized (this.records) {
            JSONArray optJSONArray = parseStorage.optJSONArray("RECORDS");
            for (JSONObject record : (Collection<JSONObject>) this.records.values()) {
                optJSONArray.put(record);
            }
        }
        return parseStorage.toString();
    }

    /**
     * Never throws: bad text becomes an empty object, and a missing or non-array RECORDS is
     * replaced by an empty array; errors are logged only for non-empty input.
     */
    public final JSONObject parseStorage(String str) {
        boolean isEmpty = CoreUtils.isEmpty(str);
        JSONObject object;
        try {
            object = isEmpty ? new JSONObject() : new JSONObject(str);
        } catch (JSONException e) {
            if (!isEmpty) {
                logger.err("Failed to parse JSON!", e);
            }
            object = new JSONObject();
        }
        try {
            object.getJSONArray("RECORDS");
        } catch (JSONException e2) {
            if (!isEmpty) {
                logger.err("Failed to parse JSON RECORDS!", e2);
            }
            try {
                object.put("RECORDS", new JSONArray());
            } catch (JSONException ignored) {
            }
        }
        return object;
    }

    @Override
    public void load(String str) {
        synchronized (this.records) {
            // Clearing first means that empty input leaves no records at all.
            this.records.clear();
            if (!CoreUtils.isEmpty(str)) {
                JSONArray optJSONArray = parseStorage(str).optJSONArray("RECORDS");
                for (int i = 0; i < optJSONArray.length(); i++) {
                    try {
                        JSONObject jSONObject = optJSONArray.getJSONObject(i);
                        // An entry without a string "ID" is logged and skipped; if an ID repeats,
                        // the later entry wins.
                        this.records.put(jSONObject.getString("ID"), jSONObject);
                    } catch (JSONException e) {
                        logger.err("Record decode failed!", e);
                    }
                }
            }
        }
    }

    public void applyRecords(List list) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            IntroDescriptor introDescriptor = (IntroDescriptor) it.next();
            JSONObject jSONObject = (JSONObject) this.records.get(introDescriptor.getId());
            // Descriptors with no stored record keep their current state.
            if (jSONObject != null) {
                try {
                    introDescriptor.readFromJson(jSONObject);
                } catch (JSONException e) {
                    logger.err("Failed to load descriptor JSON!", e);
                }
            }
        }
    }

    public void saveRecords(List list) {
        synchronized (this.records) {
            this.records.clear();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                try {
                    JSONObject json = ((IntroDescriptor) it.next()).toJson();
                    // A null toJson result is skipped; a record without "ID" only prints a stack
                    // trace and is dropped.
                    if (json != null) {
                        this.records.put(json.getString("ID"), json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
