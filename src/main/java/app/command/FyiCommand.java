/*
 * Handles FYI responses. Successful ones arrive as JSON, are logged, and are handed to the
 * FieldDecoder together with this command. On the FIX failure path, only the exact text "No more
 * responses" stops the FYIManager; any other text, null included, is logged as an error.
 */
package app.command;

import app.fyi.FYIManager;

import app.message.FieldDecoder;

import org.json.JSONObject;

import text.Logger;

import utils.BaseLogger;

import fix.message.ActionContext;

public class FyiCommand extends JsonCommand implements CommandFlags, NamedCommand {

    public final FieldDecoder handler;
    public final Logger log = new BaseLogger("FYICommand");
    public final FYIManager listener;

    public FyiCommand(final FieldDecoder handler, FYIManager listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void failWithMessage(final String msg) {
        if ("No more responses".equals(msg))
            listener.stop();
        else {
            log.err(".fail FYI related errors should be received via JSON (apart from NoMore), but it's arrived via FIX. Message = " + msg);
        }
    }

    @Override
    public void handleJson(final JSONObject json, final ActionContext data) {
        // json is null when the JSON field is absent or fails to parse, and it is still logged and
        // passed on.
        log.log(".processJson: " + json, true);
        handler.decode(json, this);
    }

    @Override
    public String getName() {
        return "FYI";
    }

}
