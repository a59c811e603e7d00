/*
 * Wraps a command's payload for sending: preparePayload builds a new object whose "action" key
 * holds the dialect's action name and whose "data" key holds the given payload as is.
 */
package app.explore;

import org.json.JSONException;
import org.json.JSONObject;

import fix.message.ActionContext;

import command.BaseJSONCommand;
import command.CommandHost;

import sab.gt.impact.explore.ExploreTopDialects;

public class ExploreJSONCommand extends BaseJSONCommand {
    public ExploreTopDialects exploreTopDialects;

    public ExploreJSONCommand(CommandHost pork, String TAG, ExploreTopDialects dialects) {
        super(pork, TAG);
        exploreTopDialects = dialects;
    }

    @Override
    public JSONObject preparePayload(JSONObject util, ActionContext exploreContext) {
        JSONObject explore = new JSONObject();
        try {
            explore.put("action", exploreTopDialects.actionName());
            explore.put("data", util);
        } catch (JSONException e) {
            // A JSONException is only logged; the object is still returned, possibly missing one
            // or both keys.
            host.logger().err("ExploreJSONCommand.preparePayload() error occurred while processing action: " + exploreTopDialects.actionName() + ". Error: " + e.getMessage());
        }
        return explore;
    }
}
