/*
 * Parses one tag=value piece of a message into an int tag and the text after the first '='.
 */
package fix.message;

import messages.InvalidDataException;

import utils.MessageUtils;

public class TagValue {

	public final String raw;
	public final int tag;
	public final String value;

	public TagValue(String tagValue) throws InvalidDataException {
		raw = tagValue;
		// Splitting at the first '=' keeps later ones in the value: 58=a=b gives tag 58 and value
		// a=b.
		int delimPos = tagValue.indexOf('=');
		if (delimPos == -1)
			throw new InvalidDataException("can't locate '=' in tagValue [" + tagValue + "]");
		// A tag that is not a number throws NumberFormatException, which this constructor does not
		// catch.
		tag = Integer.parseInt(tagValue.substring(0, delimPos));
		value = tagValue.substring(delimPos + 1);
	}

	public static TagValue empty() {
		try {
			// The text 0= contains '=', so it parses to tag 0 with an empty value.
			return new TagValue("0=");
		} catch (InvalidDataException e) {
			MessageUtils.logException(e);
		}
		return null;
	}

	public String getValue() {
		return value;
	}

	public int getTag() {
		return tag;
	}

	@Override
	public String toString() {
		return "FixToken[" + raw + "]";
	}

	public int getTagId() {
		return tag;
	}

	public int getFixId() {
		return tag;
	}

	public int tagId() {
		return tag;
	}

	public int getKey() {
		return tag;
	}

	public String getRawValue() {
		return value;
	}

}
