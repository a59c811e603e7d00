/*
 * String field written after FixUtils.sanitize and DeviceCrypto.encryptWithDeviceKey; if that
 * result is empty, no field is written.
 */
package fix.tag;

import com.connection.fix.FixUtils;

import utils.DeviceCrypto;

public class EncodedStringTag extends FixTag
{
	public EncodedStringTag(FieldTags.ActionKey definition, String value)
	{
		super(definition, value);
	}

	@Override
	public void appendValue(StringBuffer sb)
	{
		appendString(sb, DeviceCrypto.encryptWithDeviceKey(FixUtils.sanitize((String)getValue())));
	}
}
