/*
 * Resets per-session messaging state, and stores the close-all-positions data as one serialized
 * map under a single preference key.
 */
package app.shared.persistent;

import java.util.Map;

import app.notify2.SprdIdsRequest;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;

public abstract class CloseAllPositionsStore {
	public final DefaultPersistentMap store = new DefaultPersistentMap();

	/**
	 * Sends the request only when server message ids exist, always clears the shared session
	 * cache, and touches user settings only when that instance is non-null.
	 */
	public static void closeAllPositions() {
		if (CoreUtils.isNotEmpty(BaseUIUtil.getServerMessageIds())) {
			SprdIdsRequest.send(" ");
		}
		SharedPersistentStorage.getInstance().clearSessionCache();
		
        PersistentSettingsApi settings = UserPersistentStorage.getInstance();
		if(null != settings){
			settings.clearMessages();
	        settings.setScannerMsgSeen(false);
	        settings.muteWebMessagesNow();
		}
	}

	public Map getCloseAllPositionsData() {
		// Reloads the store from preferences on every call, using an empty string when the key is
		// missing, and returns a new map copied from the store.
		store.load(getSettings().getString("close_all_positions_data", ""));
		return store.toMap();
	}

	public void setCloseAllPositionsData(Map map) {
		store.fromMap(map);
		// The map replaces the store's contents before the store is written back under the same
		// key that getCloseAllPositionsData reads.
		getSettings().putString("close_all_positions_data", store.serialize());
	}

	public abstract PreferencesWrapper getSettings();
}
