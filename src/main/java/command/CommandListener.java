package command;

/**
 * A command that takes the text of a reply (web-driven commands).
 */
public interface CommandListener {

	void handleText(String message);
}
