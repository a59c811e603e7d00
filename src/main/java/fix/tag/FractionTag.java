/*
 * Numeric field that keeps the parsed Number and the text it came from. parseNumber tries an
 * Integer first, then a Double, and logs and returns null when neither parse succeeds. getRawValue
 * gives the original text, while appendValue writes the number in plain decimal form.
 */
package fix.tag;

import java.math.BigDecimal;

import text.CoreUtils;

import utils.MessageUtils;

import fix.message.SettingsStore;

public class FractionTag extends FixTag
{
	public final String rawValue;

	public FractionTag(FieldTags.ActionKey definition, String value)
	{
		super(definition, parseNumber(value));
		rawValue = value;
	}

	public FractionTag(FieldTags.ActionKey definition, Number value, String rawValue)
	{
		super(definition, value);
		this.rawValue = rawValue;
	}

	public static Number readNumber(SettingsStore messageSource, int index)
	{
		return parseNumber(messageSource.getString(index));
	}

	public static boolean isWholeNumber(Number value)
	{
		// Compares the double with its int truncation, so 3.0 counts as whole; a value beyond int
		// range never matches, because intValue clamps it.
		return value.doubleValue() == value.intValue();
	}

	public static Number parseNumber(String value)
	{
		if (CoreUtils.isEmpty(value))
			return null;
		Number result = null;
		try
		{
			// "10" stays an Integer here, while "2.5" or "1e3" fail this parse and fall through to
			// the Double attempt.
			result = Integer.parseInt(value);
		}
		catch (NumberFormatException ignore)
		{
		}
		if (result == null)
		{
			try
			{
				result = Double.parseDouble(value);
			}
			catch (NumberFormatException ignore)
			{
			}
		}
		if (result == null)
			MessageUtils.logError("FractionTag.parseValue: failed to parse " + value);
		return result;
	}

	@Override
	public void appendValue(StringBuffer sb)
	{
		Number value = (Number)getValue();
		if (value != null)
		{
			// toPlainString avoids exponent form: 1e-7 becomes BigDecimal 1.0E-7 and is written as
			// "0.00000010", and a whole 42.0 is written as "42".
			BigDecimal attrBD = isWholeNumber(value)
					? BigDecimal.valueOf(value.intValue()) 
					: BigDecimal.valueOf(value.doubleValue());
			appendString(sb, attrBD.toPlainString());
		}
	}

	public String getRawValue()
	{
		return rawValue;
	}
}
