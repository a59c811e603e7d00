/*
 * Splits a message text at each SOH separator and turns each piece into a TagValue, one piece per
 * next call.
 */
package fix.message;

import com.connection.fix.FixUtils;

import messages.InvalidDataException;

import text.StringSplitter;

import utils.MessageUtils;
import utils.StringHelper;

public class FixTokenizer {

	public static final TagValue nullToken = TagValue.empty();
	public final String message;
	public final StringSplitter reader;

	public FixTokenizer(String message) {
		this.message = message;
		reader = new StringSplitter(message, FixUtils.sohString);
	}

	public boolean hasNext() {
		return reader.hasMoreTokens();
	}

	public TagValue next() {
		// A piece without '=' is logged and yields the shared nullToken (tag 0, empty value), so a
		// caller's loop goes on to the next piece.
		TagValue result = nullToken;
		try {
			final String part = reader.nextToken();
			result = new TagValue(part);
		} catch (InvalidDataException e) {
			if (MessageUtils.hasExtLog())
				MessageUtils.logInfo(StringHelper.concat3("Failed to parse message:[", message, "]"));
			MessageUtils.logException(e);
		}
		return result;
	}

}
