/*
 * Plain text field: readString reads one store index, readSubstring reads a start-and-length
 * range, and appendValue skips null or empty values.
 */
package fix.tag;

import fix.message.SettingsStore;

public class StringTag extends FixTag
{
	public StringTag(FieldTags.ActionKey definition, String value)
	{
		super(definition, value);
	}

	public static String readString(SettingsStore messageSource, int index)
	{
		return messageSource.getString(index);
	}

	public static String readSubstring(SettingsStore messageSource, int start, int length)
	{
		return messageSource.getSubstring(start, length);
	}

	@Override
	public void appendValue(StringBuffer sb)
	{
		appendString(sb, (String)getValue());
	}
}
