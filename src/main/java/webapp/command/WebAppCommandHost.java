/*
 * Host for web app commands: logger, start and end markers, target view.
 */
package webapp.command;

import text.Logger;

import app.activity.webdriver.WebDrivenHostView;

public interface WebAppCommandHost
{
	Logger logger();

	void startCommand(String command);

	void endCommand(String command);

	WebDrivenHostView getWebApp();
}
