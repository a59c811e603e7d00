/*
 * Drives the heartbeat exchange from incoming tokens. "R" stores the send and receive intervals
 * and starts timing, "O" answers with "O", or with "D" when late, and "L" clears the timer and
 * answers "L". lastBeat is the shared state: a zero value makes the next "O" send nothing and only
 * restart timing.
 */
package app.misc;

import fix.message.ActionContext;
import control.Control;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.MessageUtils;

public class HeartbeatMonitor {
	public int sendDelay, receiveDelay;
	public long lastBeat;

	public void resetAndSend(String identifier) {
		lastBeat = 0;
		send(identifier, "L");
	}

	public void sendHeartbeat(String identifier) {
		long time = System.currentTimeMillis();
		if (lastBeat != 0) {
			// Example: sendDelay 10000 and receiveDelay 5000 give a 15000 ms window; a beat 12000
			// ms after the last one sends "O", and one after 16000 ms sends "D".
			boolean sendOnTime = (time - lastBeat) < (sendDelay + receiveDelay);
			if (!sendOnTime) {
				MessageUtils.logError("Heartbeat delayed send");
			}
			send(identifier, sendOnTime ? "O" : "D");
		}
		lastBeat = time;
	}

	public void setIntervals(int send, int receive) {
		sendDelay = send;
		receiveDelay = receive;
		lastBeat = System.currentTimeMillis();
	}

	public void handle(ActionContext ctx, String tok, String identifier) {
		if (CoreUtils.stringsEqual("R", tok)) {
			setIntervals(FieldTags.SEND_INTERVAL.getInt(ctx.getData()), FieldTags.RECEIVE_INTERVAL.getInt(ctx.getData()));
		} else if (CoreUtils.stringsEqual("O", tok)) {
			sendHeartbeat(identifier);
		} else if (CoreUtils.stringsEqual("L", tok)) {
			resetAndSend(identifier);
		} else {
			MessageUtils.logError("Unknown heartbeat: " + tok);
		}
	}

	public final void send(String identifier, String heartbeat) {
		HeartbeatMessage message = HeartbeatMessage.createWithType(identifier, heartbeat);
		Control.getInstance().sendMessage(message, null);
	}
}
