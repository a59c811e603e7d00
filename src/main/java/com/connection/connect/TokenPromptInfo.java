package com.connection.connect;

/**
 * What to show when the user is asked to provide stored tokens: a title, a message, and whether
 * the prompt may be answered.
 */
public class TokenPromptInfo {

	public final String title;
	public final String message;
	public final boolean enabled;

	public TokenPromptInfo(String title, String message, boolean enabled) {
		this.title = title;
		this.message = message;
		this.enabled = enabled;
	}

	public String title() {
		return title;
	}

	public String message() {
		return message;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
