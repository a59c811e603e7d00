package command;

/**
 * Marks a command that belongs to one connection: it is dropped, not carried over, on reconnect.
 */
public interface ConnectionBoundCommand {
}
