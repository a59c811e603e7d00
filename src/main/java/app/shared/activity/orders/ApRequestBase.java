/*
 * Abstract base for API messages; its constructor always passes the string "ap" to ApiMessage.
 */
package app.shared.activity.orders;

import fix.message.ApiMessage;

public abstract class ApRequestBase extends ApiMessage {

	public ApRequestBase() {
		super("ap");
	}
}
