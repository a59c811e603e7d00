/*
 * Builds an API message of type "mt" whose body field carries a JSON object as text, first
 * stamping it with a "t" time value unless the type is a login type or the body already has "sstm"
 * or "t". logText shows the resource string as it is only in debug mode.
 */
package app.tracking;

import org.json.JSONException;
import org.json.JSONObject;

import app.shared.util.BaseUIUtil;

import utils.DebugSettings;
import utils.MessageUtils;

import fix.tag.FieldTags;

import text.CoreUtils;
import fix.message.ApiMessage;

public class TimestampedRequest extends ApiMessage {
    public final String body;

    public TimestampedRequest(String msgType, JSONObject body, Long time){
        super("mt");

        //all messages except the following get a timestamp "t"
        if(CoreUtils.stringsEqual(msgType, "login_rest")
                || CoreUtils.stringsEqual(msgType, "sso_login")
                || body.has("sstm")
                || body.has("t")){
            //do nothing
        } else {
            try {
                // A null or zero time falls back to the current clock in milliseconds; a time of
                // 1700 is stored as the string "1700".
                body.put("t", String.valueOf((time != null && time != 0) ? time : System.currentTimeMillis()));
            } catch (JSONException e) {
                // A failed put is only logged, so the message is still built, without the stamp.
                MessageUtils.logException(e);
            }
        }
        initFields();
        // Serializing after the put makes the stored body include the stamp; the caller's
        // JSONObject is changed in place.
        this.body = body.toString();

        addField(FieldTags.BODY.createField(this.body));
    }

    @Override
    public String logText(String resourceString) {
        if(DebugSettings.getInstance().isDebugMode()){
            return resourceString;
        } else {
            return BaseUIUtil.buildSymbolList(resourceString);
        }
    }

    public String getBody() {
        return body;
    }
}
