package messages;

import java.text.MessageFormat;

import app.strings.UiStrings;

/**
 * Texts of the login messages, by UiStrings key, and formatting of server texts with a parameter
 * ("%s" / "%d" style or "{0}" style).
 */
public final class Messages {

	public static final String LOGIN_NOT_ALLOWED = UiStrings.registerKey("LOGIN_NOT_ALLOWED");
	public static final String READ_ONLY_AUTH_ERROR = UiStrings.registerKey("READ_ONLY_AUTH_ERROR");

	private Messages() {
	}

	public static String text(String key) {
		return UiStrings.get(key);
	}

	public static String format(String text, Object... params) {
		if (text == null)
			return null;
		try {
			if (text.contains("%"))
				return String.format(text, params);
			if (text.contains("{0"))
				return MessageFormat.format(text, params);
		} catch (IllegalArgumentException e) {
			return text;
		}
		return text;
	}
}
