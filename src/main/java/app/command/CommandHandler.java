package app.command;

/**
 * Marks a message that is handled as a named command (the PDF requests): it adds no members,
 * the command's name comes from NamedCommand.
 */
public interface CommandHandler {
}
