/*
 * String field written as "$" followed by the value after FixUtils.sanitize and
 * DeviceCrypto.decryptToString; the prefix keeps the text non-empty, so appendString never skips
 * it.
 */
package fix.tag;

import com.connection.fix.FixUtils;

import utils.DeviceCrypto;

public class PrefixedStringTag extends FixTag
{
	public PrefixedStringTag(FieldTags.ActionKey definition, String value)
	{
		super(definition, value);
	}

	public static String encodeValue(String value)
	{
		return "$" + DeviceCrypto.decryptToString(FixUtils.sanitize(value));
	}

	@Override
	public void appendValue(StringBuffer sb)
	{
		appendString(sb, encodeValue((String)getValue()));
	}
}
