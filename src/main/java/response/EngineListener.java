package response;

import app.message.Message2;

/**
 * Listener of the notification engine: each message it receives and each of its events.
 */
public interface EngineListener {

	void onMessage(Message2 message);

	void onEvent(String event, Object data);
}
