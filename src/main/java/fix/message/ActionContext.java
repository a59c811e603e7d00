package fix.message;

import com.connection.fix.FixUtils;

import app.notify2.CapabilitySet;
import app.util.TextUtils2;

import fix.tag.FieldTags;

import text.CoreUtils;

import utils.MessageUtils;
import utils.StringHelper;

public class ActionContext {

	/**
	 * SOH followed by the checksum tag number. Finding it in a line triggers unescaping.
	 */
	public static final String FIELD_PREFIX = FixUtils.sohString + FieldTags.checksumTag.getTag();

	public static String extractField(String messageString, int tag) {
		String result = null;
		try {
			String match = tag + "=";
			int at = messageString.indexOf(match);
			if (at >= 0) {
				// For tag 5 in "35=D<SOH>5=x", the first hit lies inside "35=". The search is then
				// repeated for SOH+"5=".
				if (at > 0 && messageString.charAt(at - 1) != FixUtils.SOH) {
					// the match may be a substring of another tag, search for it after a separator
					at = messageString.indexOf(FixUtils.sohString + match);
					if (at >= 0)
						at += FixUtils.sohString.length();
				}
				if (at >= 0) {
					// extract substring between "=" and SOH
					int start = at + match.length();
					// Without a following SOH, the value runs to the end of the string.
					int end = messageString.indexOf(FixUtils.sohString, at + 1);
					result = end > 0 ? messageString.substring(start, end) : messageString.substring(start);
				}
			}
		} catch (Exception ex) {
			MessageUtils.logException(ex);
		}
		return result;
	}

	public boolean flagged;

	public final String original, text;
	public SettingsStore parsed;

	public ActionContext(String line) {
		this(line, false);
	}

	public ActionContext(String line, boolean checkDirty) {
		super();
		original = line;
		// Unescaping happens only in pop mode. original always keeps the unmodified line.
		if (CapabilitySet.isPopMode) {
			if (line.contains(FIELD_PREFIX)) {
				line = TextUtils2.unescape(line);
			}
			// decode escaped char 27
			if (line.indexOf(27) >= 0) {
				line = StringHelper.decodeEscapes1B(line);
			}
		}
		text = line;
		flagged = checkDirty;
	}

	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * Parsed once and then cached. Until this is called, getFieldValue scans the text again on
	 * every call.
	 */
	public SettingsStore getParsed() {
		if (parsed == null)
			parsed = SettingsStore.parse(text);
		return parsed;
	}

	/**
	 * Return short description of message for error logging.
	 */
	public String summarize() {
		StringBuilder sb = new StringBuilder();
		sb.append(35);
		sb.append("=");
		sb.append(getFieldValue(35));
		sb.append(FixUtils.sohString);
		FieldTags.ActionKey actionKey = FieldTags.contractTag;
		String value = getFieldValue(actionKey.getTag());
		if (CoreUtils.isNotBlank(value)) {
			sb.append(actionKey.getTag());
			sb.append("=");
			sb.append(value);
			sb.append(FixUtils.sohString);
		}
		actionKey = FieldTags.idTag;
		value = getFieldValue(actionKey.getTag());
		if (CoreUtils.isNotBlank(value)) {
			sb.append(actionKey.getTag());
			sb.append("=");
			sb.append(value);
		}
		sb.append("...");
		return sb.toString();
	}

	public String getText() {
		return text;
	}

	public String getOriginal() {
		return original;
	}

	public String getFieldValue(int tag) {
		// Before parsing, the first "tag=" occurrence in the raw text is used. After parsing, a
		// group tag yields its first value.
		return parsed != null ? parsed.getString(tag) : extractField(text, tag);
	}

	/** The parsed fields of the message (the same store under each of the names callers use). */
	public SettingsStore getData() { return getParsed(); }
	public SettingsStore getSettings() { return getParsed(); }
	public SettingsStore getFields() { return getParsed(); }
	/** The parsed fields, writable: values put here are what the handlers of this message read. */
	public OrderResponseBuilder getResponseBuilder() { return getParsed(); }
	public SettingsStore getStore() { return getParsed(); }
	public SettingsStore getSettingsStore() { return getParsed(); }
	public SettingsStore getProperties() { return getParsed(); }
	public SettingsStore getResponse() { return getParsed(); }
	public SettingsStore response() { return getParsed(); }
	public SettingsStore getHeader() { return getParsed(); }
	public SettingsStore getHeaders() { return getParsed(); }
	public SettingsStore getBody() { return getParsed(); }
	public SettingsStore getPayload() { return getParsed(); }

	/** The message text (tag=value pairs separated by SOH) under each of the names callers use. */
	public String getMessage() { return text; }
	public String getRawData() { return text; }
	public String getTokens() { return text; }
	public String getOptions() { return text; }
	public String getTagValues() { return text; }
	public String getFullText() { return text; }
	public String getRawMessage() { return text; }
	public String rawMessage() { return text; }
	public String payload() { return text; }

	public String getShortText() { return summarize(); }

	public boolean isDecrypted() { return flagged; }

	public String getField(int tag) { return getFieldValue(tag); }

	public String getString(int tag) { return getFieldValue(tag); }

	/** The value of the field with the given name (a FieldTags name, or a tag number as text). */
	public String getField(String name) {
		FieldTags.ActionKey key = FieldTags.forName(name);
		if (key != null)
			return getFieldValue(key.getNumber());
		try {
			return getFieldValue(Integer.parseInt(name));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The message type (tag 35). */
	public String getName() { return getFieldValue(35); }

	/** The request id of the reply, as text. */
	public String getRequestId() { return getFieldValue(FieldTags.idTag.getNumber()); }

	/** The request id of the reply; 0 when there is none. */
	public int getId() {
		String id = getRequestId();
		try {
			return id != null ? Integer.parseInt(id.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String toString() {
		return "MessageProxy[" + text + "]";
	}

}
