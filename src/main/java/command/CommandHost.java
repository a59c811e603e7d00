package command;

import webapp.command.WebAppCommandHost;

/**
 * The host of JSON commands sent on behalf of a web app (WebAppCommandHost: logger, command
 * start / end, the web app view the reply goes to).
 */
public interface CommandHost extends WebAppCommandHost {
}
