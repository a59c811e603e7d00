package app.misc;

import fix.message.ActionContext;
import app.command.JsonCommand;
import org.json.JSONObject;
import webdriver.WebCommandHandler;

/**
 * Forwards text and JSON commands to a WebCommandHandler.
 */
public class WebDriverAdapter extends JsonCommand {
    /**
     * Public and mutable; both handlers read it on each call, so a replacement applies at once.
     */
    public WebCommandHandler driver;

    public WebDriverAdapter(WebCommandHandler driver) {
        this.driver = driver;
    }

    /** A text reply (the request's failure text) goes to the driver as text, as WebDrivenCommand does. */
    @Override
    public void failWithMessage(String message) {
        handleText(message);
    }

    public void handleText(String command) {
		driver.handleText(command);
    }

    @Override
    public void handleJson(JSONObject json, ActionContext ctx) {
		driver.handleJson(json, ctx);
    }
}
