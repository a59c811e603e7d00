package message;

import fix.message.FixTokenizer;
import fix.message.MessageUtil;

/**
 * Walks the tag=value pairs of a message text in order.
 */
public class FieldIterator extends FixTokenizer {

	public FieldIterator(String message) {
		super(message);
	}

	/** Walks a parsed field store, a received message or a message text. */
	public FieldIterator(Object message) {
		super(MessageUtil.textOf(message));
	}
}
