/*
 * Wraps one PushMessage as a table list item and uses the message's toString for both its text and
 * its sort key. Highlighting the row marks the message read through the shared
 * TwsPushMessageHandler.
 */
package app.push2;

import app.tablemodel.ListItem;

import com.raltara.service.PushMessage;

public class PushMessageRow extends ListItem {

	public final PushMessage message;

	public PushMessageRow(PushMessage message) {
		this.message = message;
	}

	public PushMessage getMessage() {
			return message;
		}

	@Override public String toString() {
		return message.toString();
	}

	@Override public void setHighlighted(boolean highlighted) {
		super.setHighlighted(highlighted);
		if (highlighted) {
			TwsPushMessageHandler.getInstance().markRead(message);
		}
	}

	/**
	 * Uses the sort key as the item value.
	 *
	 * @return the sort key value
	 */
	@Override public Object getValue() {
		return getSortKey();
	}

	@Override public String getSortKey() {
		return message.toString();
	}
}
