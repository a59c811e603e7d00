package response;

import app.message.Message2;

/**
 * Listener of the notification engine: each message it receives and each of its events.
 */
public interface EngineListener {

	void onMessage(Message2 message);

	void onEvent(String event, Object data);

	/** True when the engine's callbacks are run on the caller's thread rather than its executor. */
	boolean isSilent();

	void onSettingsListener(app.message.FieldDecoder decoder);
}
