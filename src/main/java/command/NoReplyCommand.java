package command;

/**
 * Marks a command that expects no reply: the dispatcher does not keep it by request id.
 */
public interface NoReplyCommand {
}
