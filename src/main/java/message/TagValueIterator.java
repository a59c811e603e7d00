package message;

import fix.message.FixTokenizer;

/**
 * Walks the tag=value pairs of a message text in order.
 */
public class TagValueIterator extends FixTokenizer {

	public TagValueIterator(String message) {
		super(message);
	}
}
