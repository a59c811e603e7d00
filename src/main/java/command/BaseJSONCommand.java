package command;

import org.json.JSONObject;

import fix.message.ActionContext;
import webapp.command.WebAppJsonCommand;

/**
 * A web app JSON command whose reply payload is prepared by the subclass and sent to the host's
 * web app (WebAppJsonCommand does the sending).
 */
public abstract class BaseJSONCommand extends WebAppJsonCommand {

    public BaseJSONCommand(CommandHost host, String tag) {
        super(host, tag);
    }

    /** The payload sent to the web app for the received JSON. */
    public abstract JSONObject preparePayload(JSONObject json, ActionContext context);

    @Override
    public JSONObject buildResponse(JSONObject json, ActionContext context) {
        return preparePayload(json, context);
    }
}
