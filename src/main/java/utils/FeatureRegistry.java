/*
 * Holds a static table of feature definitions and SSO providers, and toJson serializes it into one
 * JSON object with a "features" array and an "SSO" array. Each definition becomes an entry
 * carrying its name, its numeric id and an optional value. The SSO provider table is empty, so the
 * SSO array is written empty. A JSONException is printed and makes toJson return null.
 */
package utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FeatureRegistry {

    /**
     * One entry: LOGIN_TELEMETRY with id 1 and no value.
     */
    public static final FeatureRegistry.FeatureDefinition[] features = new FeatureRegistry.FeatureDefinition[]{
            new FeatureRegistry.FeatureDefinition("LOGIN_TELEMETRY", 1, null)
    };

    public static final SsoProvider[] ssoProviders = new SsoProvider[]{};


    public static JSONObject toJson(){
        try {
            JSONObject json = new JSONObject();

            //features
            JSONArray featureArray = new JSONArray();
            for (FeatureDefinition feature : features) {
                JSONObject featureEntry = new JSONObject();
                featureEntry.put("id", feature.getName());
                featureEntry.put("state", feature.getId());
                // putOpt skips a null value, so the LOGIN_TELEMETRY entry serializes as
                // {"id":"LOGIN_TELEMETRY","state":1}.
                featureEntry.putOpt("value", feature.getValue());
                featureArray.put(featureEntry);
            }
            json.put("features", featureArray);

            //sso
            JSONArray ssoArray = new JSONArray();

            if(ssoProviders.length > 0) {
                SsoProvider provider = ssoProviders[0];
                JSONObject ssoProvider = new JSONObject();
                throw null;
            }
            json.put("SSO", ssoArray);

            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    public static class FeatureDefinition {

        public final String name;
        public final int id;
        public final Integer value;

        public FeatureDefinition(String name, int id, Integer value) {
            this.name = name;
            this.id = id;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }

        public Integer getValue() {
            return value;
        }
    }

    public abstract static class SsoProvider {
    }
}
