/*
 * Lets a command report a name; FyiCommand returns "FYI".
 */
package app.command;

public interface NamedCommand {
    String getName();
}
