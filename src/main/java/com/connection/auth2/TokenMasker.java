package com.connection.auth2;

/**
 * Masks a token for logs: only its first and last four characters are shown.
 */
public final class TokenMasker {

	private TokenMasker() {
	}

	public static String maskToken(Object token) {
		if (token == null)
			return "null";
		String text = token.toString();
		if (text.length() <= 8)
			return "***";
		return text.substring(0, 4) + "***" + text.substring(text.length() - 4);
	}
}
