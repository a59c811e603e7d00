package sab.gt.activity.melneno.restapiwebapp.lens;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import account.Account;
import app.shared.web.ImpactRemoteApi;
import control.Control;
import sab.gt.app.TwsApp;
import utils.BaseLogger;
import utils.StringCallback;

/**
 * Per-account lens (impact) settings state of the session: whether the account already has saved impact settings
 * (loaded through ImpactRemoteApi.loadImpactSettings, whose reply holds the settings of the requested account under
 * its id). Lens web apps listen for changes and reload; the root screen asks whether the first-time settings screen
 * may open. Cleared at logout.
 */
public final class LensStatesManager {

    public enum UserState {
        UNKNOWN, NEW, CONFIGURED;

        /** The first-time settings screen may open at startup: the account has no saved settings yet. */
        public boolean allowedToShowSettingOnStartup() {
            return this == NEW;
        }

        static UserState fromSettings(JSONObject settings) {
            return settings != null && settings.length() > 0 ? CONFIGURED : NEW;
        }
    }

    public interface UserStateListener {
        void onUserStateChanged(String subjectKey, UserState oldState, UserState newState);
    }

    private static final LensStatesManager INSTANCE = new LensStatesManager();
    private static final BaseLogger LOG = new BaseLogger("LensStatesManager");

    private final Map<String, UserState> states = new ConcurrentHashMap<>();
    private final List<UserStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean firstTimeSettingShown;

    public static LensStatesManager getInstance() {
        return INSTANCE;
    }

    /** After login: loads the current account's settings unless its state is known. */
    public void start() {
        Account account = Control.getInstance().getCurrentAccount();
        if (account != null && !states.containsKey(account.getAccountId())) {
            requestImpactSettings(TwsApp.getInstance(), account.getAccountId());
        }
    }

    /** Logout: the states and the first-time flag are the session's. */
    public void reset() {
        states.clear();
        firstTimeSettingShown = false;
    }

    public void requestImpactSettings(Context context, final String accountId) {
        ImpactRemoteApi.loadImpactSettings(context, accountId, new StringCallback() {
            @Override
            public void onSuccess(Object result) {
                JSONObject json = result instanceof JSONObject ? (JSONObject) result : null;
                setState(accountId, UserState.fromSettings(json != null ? json.optJSONObject(accountId) : null));
            }

            @Override
            public void onFailure(String message) {
                LOG.err(".requestImpactSettings failed for " + accountId + ": " + message);
            }
        });
    }

    public UserState getStateFor(String accountId) {
        UserState state = accountId != null ? states.get(accountId) : null;
        return state != null ? state : UserState.UNKNOWN;
    }

    private void setState(String accountId, UserState state) {
        UserState old = getStateFor(accountId);
        states.put(accountId, state);
        if (old != state) {
            for (UserStateListener listener : listeners) {
                listener.onUserStateChanged(accountId, old, state);
            }
        }
    }

    public void addListener(UserStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(UserStateListener listener) {
        listeners.remove(listener);
    }

    public boolean isFirstTimeSettingShown() {
        return firstTimeSettingShown;
    }

    public void setFirstTimeSettingShown(boolean shown) {
        firstTimeSettingShown = shown;
    }
}
