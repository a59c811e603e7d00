/*
 * Base for commands that answer a web app: the constructor marks the command as started on its
 * host, and either a failure or a JSON reply marks it ended. On a reply, the subclass turns the
 * received JSON into a response, which is sent to the host's web app view as a string.
 */
package webapp.command;

import org.json.JSONObject;

import app.activity.webdriver.WebDrivenHostView;
import app.command.JsonCommand;

import fix.message.ActionContext;

public abstract class WebAppJsonCommand extends JsonCommand
{
	public WebAppCommandHost host;
	public String commandName;

	public WebAppJsonCommand(WebAppCommandHost host, String origin)
	{
		this.host = host;
		this.commandName = origin;
		// Called on construction, so each new command is reported as started before any request is
		// made.
		host.startCommand(commandName);
	}

	@Override
	public void failWithMessage(String errorMsg)
	{
		host.logger().err("WebAppJSONCommand.fail() error occurred while processing command. Message: " + errorMsg);
		host.endCommand(commandName);
	}

	/** Ends the command, builds a response from the received data and sends it to the web app */
	@Override
	public void handleJson(JSONObject jObj, ActionContext cxt)
	{
		// The command is ended before the response is built, so an exception in buildResponse
		// still leaves it ended.
		host.endCommand(commandName);
		sendResponse(buildResponse(jObj, cxt));
	}

	public abstract JSONObject buildResponse(JSONObject jObj, ActionContext cxt);

	public void sendResponse(JSONObject callbackData)
	{
		WebDrivenHostView driver = host.getWebApp();
		// With no web app attached, the payload is only logged as an error and dropped.
		if (driver != null) driver.sendToWebApp(callbackData.toString());
		else host.logger().err("WebAppJSONCommand.sendDataToWebApp() error occurred while processing command. Payload: " + callbackData);
	}
}
