/*
 * Callback that reads values from a JSON object into a given extension object.
 */
package app.message;

import org.json.JSONObject;

public interface FieldDecoder {

    void decode(JSONObject json, Object extension);

}
