/*
 * Builds a tag-to-value store from a message text: parse keeps the text as source and hands it to
 * FixUtils.parseFields with this store as the FieldConsumer.
 */
package fix.message;

import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.List;

import text.CoreUtils;

public class SettingsStore extends OrderResponseBuilder implements FixUtils.FieldConsumer {

	public static SettingsStore parse(String message) {
		SettingsStore result = new SettingsStore();
		// Null or blank text gives an empty store whose source stays null.
		if (message != null && message.trim().length() > 0)
			result.parseInto(message);
		return result;
	}

	/** The message text this store was parsed from, or null. */
	public String source;

	public String getSource() {
		return source;
	}

	public void parseInto(String line) {
		source = line;
		FixUtils.parseFields(line, this);
	}

	@Override
	public void accept(int tag, String value) {
		// For a group tag, values a then b become the list [a, b]; a plain tag seen twice keeps
		// only b.
		if (ApiMessage.isGroupTag(tag)) {
			List list = (List) getObject(tag);
			if (list == null) {
				list = new ArrayList();
				setObject(tag, list);
			}
			list.add(value);
			return;
		}
		setObject(tag, value);
	}

}
