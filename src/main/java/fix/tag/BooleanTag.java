/*
 * Boolean field: readBoolean returns null when the store has no text at the index, otherwise the
 * store's boolean, and appendValue writes "1" or "0".
 */
package fix.tag;

import fix.message.SettingsStore;

public class BooleanTag extends FixTag
{
	public BooleanTag(FieldTags.ActionKey definition, Boolean value)
	{
		super(definition, value);
	}

	public static Boolean readBoolean(SettingsStore messageSource, int index)
	{
		if (messageSource.getString(index) == null)
			return null;
		return messageSource.getBoolean(index); 
	}

	@Override
	public void appendValue(StringBuffer sb)
	{
		appendBoolean(sb, (Boolean)getValue());
	}
}
