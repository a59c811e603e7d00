/*
 * Turns successful responses into JSON: dispatch parses the context's JSON_FIELD text and hands
 * the result, with the context, to handleJson.
 */
package app.command;

import fix.tag.FieldTags;

import org.json.JSONException;
import org.json.JSONObject;

import utils.MessageUtils;

import fix.message.ActionContext;

public abstract class JsonCommand extends ApiRequest {

    @Override
    public void dispatch(final ActionContext data) {
        handleJson(parseJson(data), data);
    }

    public abstract void handleJson(JSONObject json, final ActionContext data);

    public static JSONObject parseJson(final ActionContext data) {
        final String jsonStr = FieldTags.JSON_FIELD.get(data.getFields());
        try {
            // Returns null when the field is absent or unparsable; a parse error is logged rather
            // than thrown, so handleJson must accept null.
            if (jsonStr != null)
                return new JSONObject(jsonStr);
        } catch (JSONException e) {
            MessageUtils.logErrorWithCause("Error parsing JSONObject", e);
        }
        return null;
    }


}
