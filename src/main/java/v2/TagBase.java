package v2;

import com.connection.fix.FixUtils;

/**
 * Base of the message fields: writes a field as "number=value" followed by the SOH separator.
 */
public abstract class TagBase {

	/** Writes "tag=value" and the separator. */
	public static void appendField(StringBuffer sb, int tag, String value) {
		sb.append(tag);
		sb.append('=');
		sb.append(value);
		sb.append(FixUtils.sohString);
	}

	/** Writes "tag=value" and the separator; a null or empty value writes nothing. */
	public static void appendTagValue(StringBuffer sb, int tag, String value) {
		if (value == null || value.length() == 0)
			return;
		appendField(sb, tag, value);
	}

	public abstract int getTagNumber();

	/** Writes the field's own value in its type's form. */
	public abstract void appendValue(StringBuffer sb);

	public abstract void append2(StringBuffer sb);

	public void appendTo(StringBuffer sb) {
		appendValue(sb);
	}

	/** Writes this field's tag number with the given value. */
	public void appendTo(StringBuffer sb, String value) {
		appendTagValue(sb, getTagNumber(), value);
	}
}
