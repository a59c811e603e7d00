package command;

import app.command.LinksRequestCommand;

/**
 * The base of a links request command (api.LinksRequestCommand): every reply, failed or not, is
 * turned into the link map (app.command.LinksRequestCommand).
 */
public abstract class BaseRequestCommand extends LinksRequestCommand {
}
