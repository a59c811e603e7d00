/*
 * Tracks the last status code and three lock-guarded flags that decide whether the FYI dialog
 * opens. requestFyi records the reconnecting and connected flags, then sends an FyiRequest whose
 * reconnect byte comes from isReconnecting. onStatus stores the status code and asks the
 * controller to show its dialog. When the status asks for FYI and the client is not suspended,
 * onStatus also calls showIfPossible with a request. showIfPossible turns a pending request into
 * at most one openFyi call.
 */
package shared.app;

import android.app.Activity;

import app.config.AppServices;
import app.bulletin.LoginCallbacks;
import app.shared.fyi.FyiDialogController;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import control.Control;
import fix.tag.FieldTags;
import text.StatusMessage;
import utils.AppState;
import utils.MessageUtils;
import utils.NetworkState;
import fix.message.ApiMessage;

/**
 * Decides when to start FYI dialog
 */
public class FyiCounterHandler {


	/**
	 * -1 until the first status arrives; reset restores it.
	 */
	public int code = -1;
	public final Object lock = new Object();
	public boolean fyiRequested;
	public boolean reconnecting;
	public boolean connectedState;

	public static void showFyiIfNeeded() {
		if (AppServices.isInitialized()) {
			final FyiDialogController controller = AppServices.getFyiController();
			if (controller != null) {
				controller.showDialog(AppServices.getCurrentActivity());
			}
		}
	}

	/**
	 * Prepare instance to FYI dialog control.
	 */
	public void reset() {
		code = -1;
		synchronized (lock) {
			fyiRequested = false;
			reconnecting = false;
			connectedState = false;
		}
	}

	public int getCode() {
		return code;
	}

	public boolean tryShow(Activity m) {
		return showIfPossible(m, false);
	}

	/**
	 * A pending request is dropped, with all flags reset, when reconnecting, when connectedState
	 * is set, or when the activity is the login or home class. Otherwise it opens once on a
	 * non-null, non-LoginCallbacks activity. The request is consumed before the network check, so
	 * a known-offline state cancels it without retry.
	 */
	public final boolean showIfPossible(Activity m, boolean fyiRequest) {
		final boolean isCallback = m instanceof LoginCallbacks;
		final FyiDialogController controller = AppServices.isInitialized() ? AppServices.getFyiController() : null;
		boolean shouldShow = false;
		synchronized (lock) {
			if (fyiRequest) {
				fyiRequested = true;
			}
			if (fyiRequested) {
				if (reconnecting || connectedState || isFyiActivity(m)) {
					// reset flags
					fyiRequested = false;
					reconnecting = false;
					connectedState = false;
				}
			}
			if (fyiRequested && controller != null && m != null && !isCallback) {
				shouldShow = true;
				fyiRequested = false;
			}
		}
		if (controller != null && shouldShow) {
			final NetworkState netState = AppState.networkState;
			boolean isNetworkNoConnection = netState.isStateKnown() && netState.isNotConnected();
			if (!isNetworkNoConnection) {
				controller.openFyi(m);
				return true;
			}
		}
		return false;
	}

	public void onStatus(StatusMessage status) {
		code = status.getCode();
		showFyiIfNeeded();
		if (status.isFyiRequested()) {
			if (!BaseClient.getInstance().isSuspended()) {
				showIfPossible(AppServices.getCurrentActivity(), true);
			}
		}
	}

	public final boolean isReconnecting() {
		Control control = Control.getInstance();

		final PersistentSettingsApi persistentSettings = UserPersistentStorage.getInstance();
		long lastLoginTime;
		if (persistentSettings != null) {
			lastLoginTime = persistentSettings.getLastLoginTime();
		} else {
			MessageUtils.logWarning("%% InNutshellFyiCounterHandler no UserPersistentStorage");
			lastLoginTime = 0;
		}
		long now = System.currentTimeMillis();

		long diff = now - lastLoginTime;

		// A timeout of 0 means 3600 seconds, and a negative timeout always counts as reconnecting.
		// For example, with 3600 and diff 4,000,000 ms > 3,600,000, this is not a reconnect and
		// the last login time moves to now. Missing storage gives lastLoginTime 0, hence a large
		// diff.
		int fyiSessionTimeout = control.getFyiSessionTimeout() == 0 ? 60 * 60 : control.getFyiSessionTimeout();
		boolean reconnecting = !(fyiSessionTimeout > 0 && diff > fyiSessionTimeout * 1000L);

		MessageUtils.logInfo("lastLoginTime=" + lastLoginTime + "; now=" + now + "; diff=" + diff + "; fyiSessionTimeout="+fyiSessionTimeout + "sec;  reconnecting=" + reconnecting);

		if (!reconnecting && persistentSettings != null) {
			persistentSettings.setLastLoginTime(now);
		}

		return reconnecting;
	}

	public boolean requestFyi(boolean initial) {
		synchronized (lock) {
			this.reconnecting = initial;
			// consumePendingRelogin is only called when isAwaitingAuth is true, because of
			// short-circuit evaluation.
			this.connectedState = Control.getInstance().isAwaitingAuth() && !AutoLogoutMgr.consumePendingRelogin();
		}
		boolean repairAttempt = isReconnecting();
		final FyiRequest fyi = FyiRequest.create(repairAttempt);
		Control.getInstance().sendMessage(fyi, null);
		return repairAttempt;
	}

	public final boolean isFyiActivity(Activity m) {
		if (m != null && AppServices.isInitialized()) {
			// Matches by class name against the configured login and home activity classes.
			Class[] activities = {AppServices.getConfig().getLoginActivityClass(), AppServices.getConfig().getHomeActivityClass()};
			for (int i = 0; i < activities.length; i++) {
				if (activities[i].getName().equals(m.getClass().getName())) {
					return true;
				}
			}
		}
		return false;
	}

	public static class FyiRequest extends ApiMessage {

		public FyiRequest() {
			super("u");
		}

		public static FyiRequest create(boolean reconnecting) {
			final FyiRequest req = new FyiRequest();
			req.init();
			// The reconnect field is a single byte, 1 or 0.
			req.addField(FieldTags.RECONNECT.fromBytes(new byte[]{(byte) (reconnecting ? 1 : 0)}));
			return req;
		}

		@Override
		public void writeBody(StringBuffer sb) {
			FieldTags.MESSAGE_TYPE.appendTo(sb, "F");
		}
	}

}
