/*
 * Reads a notification's action set from message properties. parse takes the id from the TEXT
 * field, the title from MESSAGE_TYPE and the actions JSON, and keeps that JSON as rawJson.
 * parseActions walks the JSON "actions" array: it collects the non-body items and returns the url
 * of the last body item as the rule text. The action list is transient, so after Java
 * deserialization it is null, and getActions rebuilds it from rawJson. ActionItem holds the body
 * flag, caption and url of one array entry.
 */
package app.notify2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fix.tag.FieldTags;

import text.CoreUtils;

import utils.MessageUtils;

import fix.message.ActionContext;
import fix.message.SettingsStore;

/**
 * Action set for the given notification.
 */
public class ActionSet implements Serializable {
    public String id;
    public String title;
    public String rawJson;
    /**
     * Transient, so it is not written out with the object; getActions recreates it from rawJson
     * when it is null.
     */
    public transient List actions;
    public String ruleText;
    public String displayRule;

    /**
     * On malformed JSON this logs the error and returns null. With empty JSON the list stays
     * empty, ruleText is "" and displayRule is null. With JSON that has no body item, ruleText is
     * null.
     */
    public static ActionSet parse(final ActionContext ctx) {
        try {
            final SettingsStore props = ctx.getProperties();
            final String messageId = FieldTags.TEXT.get(props);
            final String title = FieldTags.MESSAGE_TYPE.get(props);
            final String json = FieldTags.ACTIONS_JSON.get(props);
            List actions = new ArrayList();

            String ruleText = "";

            if (CoreUtils.isNotEmpty(json)) {
                ruleText = parseActions(json, actions);
            }

            String displayRule = null;

            // The JSON is parsed a second time here only to read displayRule; optString returns an
            // empty string when the key is absent.
            if (CoreUtils.isNotEmpty(json)) {
                final JSONObject jsonObject = new JSONObject(json);
                displayRule = jsonObject.optString("displayRule");
            }

            return new ActionSet(messageId, title, json, actions, ruleText, displayRule);
        } catch (JSONException e) {
            MessageUtils.logErrorWithCause(e.getMessage(), e);
            return null;
        }
    }

    public static String parseActions(final String json, final List actions) throws JSONException {
        final JSONObject jsonObject = new JSONObject(json);
        final JSONArray jsonActions = jsonObject.optJSONArray("actions");
        String ruleText = null;
        if (jsonActions != null) {
            for(int i =0;i<jsonActions.length();i++){
                final JSONObject action = (JSONObject) jsonActions.get(i);
                final ActionItem actionItem = new ActionItem(action);
                // Body items are kept out of the list, and when there are several, the last url
                // wins. Example: [body A, button B, body C] gives actions [B] and rule text C.
                if (actionItem.isBody()) {
                    ruleText = actionItem.getUrl();
                } else {
                    actions.add(actionItem);
                }
            }
        }
        return ruleText;
    }

    public ActionSet(final String messageId, final String title, final String json, final List actions, final String ruleText, String displayRule) {
        id = messageId;
        this.title = title;
        rawJson = json;
        this.actions = actions;
        this.ruleText = ruleText;
        this.displayRule = displayRule;
    }

    /**
     * Builds the list lazily. If parsing fails, the error is logged, any items added before the
     * failure stay in the list, and ruleText keeps its previous value.
     */
    public List getActions() {
        if (actions == null) {
            actions = new ArrayList();
            if (CoreUtils.isNotEmpty(rawJson)) {
                try {
                    ruleText = parseActions(rawJson, actions);
                } catch (JSONException e) {
                    MessageUtils.logErrorWithCause(e.getMessage(), e);
                }
            }
        }
        return actions;
    }

    public String getRuleText() {
        return ruleText;
    }

    public String getDisplayRule() {
        return displayRule;
    }


    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public static class ActionItem {
        public boolean hasBody;
        public String caption;
        public String url;

        public ActionItem(final JSONObject jsonObject) {
            // The opt getters return false or an empty string for missing keys, so any JSON object
            // yields an item.
            hasBody = jsonObject.optBoolean("body");
            caption = jsonObject.optString("caption");
            url = jsonObject.optString("url");
        }

        public String getCaption() {
            return caption;
        }

        public boolean isBody() {
            return hasBody;
        }

        public String getUrl() {
            return url;
        }
    }
}
