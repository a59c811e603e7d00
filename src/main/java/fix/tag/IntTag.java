/*
 * Integer field: readInteger gives the store's boxed value and readInt its primitive, and
 * appendValue writes nothing when the value is null.
 */
package fix.tag;

import fix.message.SettingsStore;

public class IntTag extends FixTag
{
	public IntTag(FieldTags.ActionKey definition, Integer value)
	{
		super(definition, value);
	}

	public static Integer readInteger(SettingsStore messageSource, int index)
	{
		return messageSource.getInteger(index);
	}

	public static int readInt(SettingsStore messageSource, int index)
	{
		return messageSource.getInt(index);
	}

	@Override
	public void appendValue(StringBuffer sb)
	{
		appendInt(sb, (Integer)getValue());
	}
}
