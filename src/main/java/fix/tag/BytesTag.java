/*
 * Byte-array field whose value is URL-decoded from text on read and URL-encoded on write, while
 * getValueString and toString show the raw bytes as text.
 */
package fix.tag;

import text.CoreUtils;

import utils.UrlEncoder;

public class BytesTag extends FixTag
{
	public BytesTag(FieldTags.ActionKey definition, byte[] value)
	{
		super(definition, value);
	}

	/**
	 * Decodes a value with text; a null or blank value gives null.
	 */
	public static byte[] toBytes(String value)
	{
		if (value != null && value.trim().length() > 0)
			return UrlEncoder.decodeBytes(value.getBytes());
		return null;
	}

	@Override
	public String getValueString()
	{
		byte[] value = (byte[])getValue();
		// The bytes become text through the platform default charset.
		return value != null ? new String(value) : null;
	}

	@Override
	public void appendValue(StringBuffer sb)
	{
		byte[] value = (byte[])getValue();
		// The encoded text goes through appendString, so an empty encoding writes no field.
		appendString(sb, new String(UrlEncoder.encodeBytes(value)));
	}

	@Override
	public String toString()
	{
		byte[] value = (byte[])getValue();
		return "FixTag[" + getDefinition().getName() + '(' + getDefinition().getNumber() + ")="
				+ (value != null ? new String((byte[])getValue()) : "null") + ']';
	}
}
