/*
 * Long field: readLong gives the store's boxed value and readPrimitiveLong its primitive, and
 * appendValue writes nothing when the value is null.
 */
package fix.tag;

import fix.message.SettingsStore;

public class LongTag extends FixTag
{
	public LongTag(FieldTags.ActionKey definition, Long value)
	{
		super(definition, value);
	}

	public static Long readLong(SettingsStore messageSource, int index)
	{
		return messageSource.getLongObject(index);
	}

	public static long readPrimitiveLong(SettingsStore messageSource, int index)
	{
		return messageSource.getLong(index); 
	}

	@Override
	public void appendValue(StringBuffer sb)
	{
		appendLong(sb, (Long)getValue());
	}
}
