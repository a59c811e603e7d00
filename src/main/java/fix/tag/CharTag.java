/*
 * Single-character field: readChar returns null when the store has no text at the index, otherwise
 * boxes the store's char, and appendValue writes it unchanged.
 */
package fix.tag;

import fix.message.SettingsStore;

public class CharTag extends FixTag
{
	public CharTag(FieldTags.ActionKey definition, Character value)
	{
		super(definition, value);
	}

	public static Character readChar(SettingsStore messageSource, int index)
	{
		if (messageSource.getString(index) == null)
			return null;
		return  new Character(messageSource.getChar(index)); 
	}

	@Override
	public void appendValue(StringBuffer sb)
	{
		appendChar(sb, (Character)getValue());
	}
}
