/*
 * Base class for one tagged message field, pairing a definition (number and name) with a value.
 * Subclasses write that value as number, '=', value and FixUtils.sohString through the typed
 * append helpers. A null value writes nothing. Booleans go out as "1" or "0".
 */
package fix.tag;

import com.connection.fix.FixUtils;

import text.CoreUtils;

import v2.TagBase;

public abstract class FixTag extends TagBase
{
	/**
	 * Any text other than exactly "1", null included, gives FALSE; the result is never null.
	 */
	public static Boolean parseBoolean(String asString)
	{
		return "1".equals(asString) ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Unboxes its argument, so a null Boolean throws a NullPointerException; appendBoolean checks
	 * for null before calling it.
	 */
	public static String formatBoolean(Boolean value)
	{
		return value ? "1" : "0";
	}

	public final FieldTags.ActionKey definition;
	public final Object value;

	public FixTag(FieldTags.ActionKey definition, Object value)
	{
		this.definition = definition;
		this.value = value;
	}

	public void appendBoolean(StringBuffer sb, Boolean value)
	{
		if (value == null)
			return; // no data
		sb.append(definition.getNumber());
		sb.append('=');
		sb.append(formatBoolean(value));
		sb.append(FixUtils.sohString);
	}

	public void appendChar(StringBuffer sb, Character value)
	{
		if (value == null)
			return; // no data
		sb.append(definition.getNumber());
		sb.append('=');
		sb.append(value);
		sb.append(FixUtils.sohString);
	}

	public void appendDouble(StringBuffer sb, Double value)
	{
		if (value == null)
			return; // no data
		sb.append(definition.getNumber());
		sb.append('=');
		sb.append(value.toString());
		sb.append(FixUtils.sohString);
	}

	public void appendInt(StringBuffer sb, Integer value)
	{
		if (value == null)
			return; // no data
		sb.append(definition.getNumber());
		sb.append('=');
		sb.append(value.toString());
		sb.append(FixUtils.sohString);
	}

	public void appendLong(StringBuffer sb, Long value)
	{
		if (value == null)
			return; // no data
		sb.append(definition.getNumber());
		sb.append('=');
		sb.append(value.toString());
		sb.append(FixUtils.sohString);
	}

	public void appendString(StringBuffer sb, String value)
	{
		// Unlike the other helpers, an empty string is skipped as well, and the field is written
		// by the inherited appendField rather than inline.
		if (CoreUtils.isEmpty(value))
			return; // no data
		appendField(sb, definition.getNumber(), value);
	}

	public int getTagNumber()
	{
		return definition.getNumber();
	}

	public String getValueString()
	{
		return value != null ? value.toString() : null;
	}

	/** The value as text. */
	public String getRawValue()
	{
		return getValueString();
	}

	public FieldTags.ActionKey getKey()
	{
		return definition;
	}

	public FieldTags.ActionKey getDefinition()
	{
		return definition;
	}

	public abstract void appendValue(StringBuffer sb);

	public Object getValue()
	{
		return value;
	}

	/**
	 * This append path throws for every tag here; fields are written through appendValue instead.
	 */
	@Override
	public void append2(StringBuffer sb)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString()
	{
		return "FixTag[" + definition.getName() + '(' + definition.getNumber() + ")="
				+ (value != null ? value.toString() : "null") + ']';
	}
}
