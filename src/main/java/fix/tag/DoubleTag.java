/*
 * Double field read straight from the store and written with Double.toString, so small values come
 * out in exponent form, such as 1.0E-5.
 */
package fix.tag;

import fix.message.SettingsStore;

public class DoubleTag extends FixTag
{
	public DoubleTag(FieldTags.ActionKey definition, Double value)
	{
		super(definition, value);
	}

	public static Double readDouble(SettingsStore messageSource, int index)
	{
		return messageSource.getDouble(index); 
	}

	@Override
	public void appendValue(StringBuffer sb)
	{
		appendDouble(sb, (Double)getValue());
	}
}
