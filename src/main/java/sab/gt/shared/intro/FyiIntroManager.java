package sab.gt.shared.intro;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.fyi.StatusListener;
import app.intro.IntroStorage;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import common.Callback;
import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.LazyTypeHolder;
import utils.BaseLogger;

/**
 * The local FYI items beside the server's (FYIManager's status listener): the feature intros kept in the user's FYI
 * intro store (records "ID" / "DONE", plus "SINCE", the time an item became pending). The server is not asked for
 * them; the ones the user has not seen count as unread and are listed with the server's notifications.
 */
public class FyiIntroManager implements StatusListener {
    private static final BaseLogger LOG = new BaseLogger("FyiIntroManager");

    /** The user's FYI intro store; null before a user storage exists. */
    private static IntroStorage store() {
        PersistentSettingsApi storage = UserPersistentStorage.getInstance();
        return storage instanceof UserPersistentStorage
                ? UserPersistentStorage.getFyiIntroStore((UserPersistentStorage) storage) : null;
    }

    private static List<JSONObject> records() {
        IntroStorage store = store();
        List<JSONObject> result = new ArrayList<>();
        if (store != null) {
            for (Object record : store.records.values()) {
                result.add((JSONObject) record);
            }
        }
        return result;
    }

    @Override
    public boolean isIgnored(String id) {
        IntroStorage store = store();
        return store != null && id != null && store.records.containsKey(id);
    }

    @Override
    public int getPendingCount() {
        int count = 0;
        for (JSONObject record : records()) {
            if (!record.optBoolean("DONE")) {
                count++;
            }
        }
        return count;
    }

    /** The pending intro items not already in the given list, as unread notifications keyed by their intro id. */
    @Override
    public List<FYINotification> filterList(List<FYINotification> notifications) {
        Set<String> listed = new HashSet<>();
        for (FYINotification notification : notifications) {
            listed.add(notification.getId());
        }
        List<FYINotification> result = new ArrayList<>();
        for (JSONObject record : records()) {
            String id = record.optString("ID");
            if (!record.optBoolean("DONE") && !listed.contains(id)) {
                Date since = new Date(record.optLong("SINCE", System.currentTimeMillis()));
                result.add(new FYINotification(0, new LazyTypeHolder((String) null), id, since, null, id, false, null, true));
            }
        }
        return result;
    }

    /**
     * Makes the stored intro items the predicate accepts (it gets each as an IntroDescriptor and answers TRUE) pending
     * again, from now on.
     */
    public void updateIfPredicate(Callback predicate) {
        IntroStorage store = store();
        if (store == null) {
            return;
        }
        synchronized (store.records) {
            for (JSONObject record : records()) {
                IntroDescriptor descriptor = new IntroDescriptor(record.optString("ID"));
                try {
                    descriptor.readFromJson(record);
                    if (Boolean.TRUE.equals(predicate.apply(descriptor))) {
                        descriptor.setDone(false);
                        JSONObject json = descriptor.toJson();
                        json.put("SINCE", System.currentTimeMillis());
                        store.records.put(descriptor.getId(), json);
                    }
                } catch (JSONException e) {
                    LOG.err("Intro record update failed!", e);
                }
            }
        }
    }
}
