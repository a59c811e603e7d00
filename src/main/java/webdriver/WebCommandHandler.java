/*
 * Receives a command's reply either as plain text or as JSON with its action context.
 */
package webdriver;

import fix.message.ActionContext;

import org.json.JSONObject;

public interface WebCommandHandler {

	void handleText(String message);

	void handleJson(JSONObject dataP, ActionContext context);
}
