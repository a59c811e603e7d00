/*
 * Tracks which bulletins have been read and persists that as a property string. Regular bulletins
 * share one high-water id, so any regular id at or below it counts as read; popup bulletins are
 * tracked one by one in an id list. The string constructor restores both, markAsRead and isUnread
 * consult them, and serialize writes them back.
 */
package app.bulletin;

import app.notify2.Bulletin;
import text.CoreUtils;
import text.StringSplitter;
import utils.MessageUtils;
import app.webapp.ParsedProperties;
import app.webapp.Serializable2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReadBulletinsData implements Serializable2 {
	
	public static final Integer REGULAR_KEY = new Integer(1);
	public static final Integer POPUP_KEY = new Integer(2);
	
	public ParsedProperties store;
	/**
	 * Integer.MIN_VALUE means no regular bulletin has been read yet; serialize then leaves the key
	 * out, and the constructor maps a missing value back to it.
	 */
	public int regularId;
	public List popupIds = new ArrayList();
	
	public ReadBulletinsData(String args) {
		store = new ParsedProperties(args);
		Integer id = store.getInteger(REGULAR_KEY);
		regularId = (id == null) ? Integer.MIN_VALUE : id.intValue();
		String arg = store.getString(POPUP_KEY);
		// The popup value is a '|'-joined list; a token that fails to parse is logged and skipped,
		// so one bad id doesn't drop the rest.
		if (CoreUtils.isNotEmpty(arg)) {
			StringSplitter ss = new StringSplitter(arg, "|");
			while (ss.hasMoreTokens()) {
				String next = ss.nextToken();
				try {
					Integer i = Integer.valueOf(next);
					popupIds.add(i);
				}
				catch (Exception e) {
					MessageUtils.logError("Failed to parse popup id " + next);
				}
			}
		}
		// keep only the last 200 popup ids
		if (popupIds.size() > 200) {
			popupIds = popupIds.subList(popupIds.size() - 200, popupIds.size());
		}
		MessageUtils.logInfo("Read bulletins restored :" + args);
	}
	
	@Override
	public String serialize() {
		if (store == null) {
			store = new ParsedProperties(null);
		}
		else {
			store.clear();
		}
		
		StringBuilder sbu = new StringBuilder();
		// Each id gets a trailing '|', e.g. ids 4 and 9 give "4|9|".
		for (Iterator i = popupIds.iterator(); i.hasNext();) {
			Object o = i.next();
			sbu.append(o).append("|");
		}
		store.put(POPUP_KEY, sbu);
		
		if (regularId != Integer.MIN_VALUE) {
			store.putInt(REGULAR_KEY, regularId);
		}
		
		String ret = store.serialize();
		MessageUtils.logInfo("Read bulletins encoded:" + ret);
		return ret;
	}
	
	public void reset() {
		regularId = Integer.MIN_VALUE;
		popupIds.clear();
	}
	
	/**
	 * @return whether the bulletin was newly marked as read
	 */
	public boolean markAsRead(Bulletin bulletin) {
		boolean newness = false;
		boolean serverGenerated = bulletin.hasValidId();
		if (serverGenerated) {
			int newId = bulletin.getId();
			if (bulletin.isPopup()) {
				if (!popupIds.contains(newId)) {
					popupIds.add(Integer.valueOf(newId));
					newness = true;
				}
			}
			else {
				// Example: with regularId 5, id 3 is already read, while id 7 raises the mark to
				// 7, which makes every regular id up to 7 read.
				if (newId > regularId) {
					regularId = newId;
					newness = true;
				}
			}
		}
		else {
			MessageUtils.logError("Bulletins can't mark as read since invalid server ID in " + bulletin);
		}
		return newness;
	}
	
	public boolean isUnread(Bulletin bulletin) {
		boolean unread = false;
		boolean serverGenerated = bulletin.hasValidId();
		if (serverGenerated) {
			int id = bulletin.getId();
			if (bulletin.isPopup()) {
				if (!popupIds.contains(id)) {
					unread = true;
				}
			}
			else {
				if (id > regularId) {
					unread = true;
				}
			}
		}
		return unread;
	}
	
	@Override
	public String toString() {
		return "ReadBulletinsData [" + "regular:" + ((regularId == Integer.MIN_VALUE) ? "null" : Integer.valueOf(regularId)) + " , popup:" + popupIds;
	}
}
