/*
 * Loads the decision-maker list once from the server and lets callers wait for it. runWhenLoaded
 * sends a "dm" request on its first call and queues callbacks until the reply handler,
 * DecisionMakersCallback, fills the list, picks the default as selected, marks loaded and runs the
 * queue. A failed reply does the same with an empty list. All state sits on the shared INSTANCE,
 * and reset lets the next runWhenLoaded send the request again.
 */
package orders;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.command.ApiRequest;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.MessageUtils;
import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.MessageUtil;

public class DecisionMakers {

    public static final DecisionMakers INSTANCE = new DecisionMakers();
    /**
     * Sentinel for no match; isNone tests for it by identity.
     */
    public static final DecisionMaker EMPTY = new DecisionMaker("", "");

    public final DecisionMakersCallback callback = new DecisionMakersCallback();
    /**
     * Flips once, so only one request is sent until reset.
     */
    public final AtomicBoolean requested = new AtomicBoolean(false);
    /**
     * Also the lock object that runWhenLoaded and finishLoading share.
     */
    public final AtomicBoolean loaded = new AtomicBoolean(false);
    public List<DecisionMaker> decisionMakers = new ArrayList<DecisionMaker>();
    /**
     * Copy-on-write, so finishLoading can iterate it while runWhenLoaded adds from another thread.
     */
    public List<Runnable> pendingCallbacks  = new CopyOnWriteArrayList < Runnable > ();
    /**
     * Null until a reply names a matching default or select runs.
     */
    public DecisionMaker selected;

    /**
     * The live list, which each reply clears and refills.
     */
    public List<DecisionMaker> getDecisionMakers() {
        return decisionMakers;
    }

    public List<DecisionMaker> copyDecisionMakers() {
        List<DecisionMaker> copy = new ArrayList<DecisionMaker>();
        copy.addAll(decisionMakers);
        return copy;
    }

    public DecisionMaker getSelected() {
        return selected;
    }

    /**
     * A blank or unknown value selects EMPTY, not null.
     */
    public void select(String decisionMaker) {
        selected = findDecisionMaker(decisionMaker);
    }

    /**
     * Returns the first entry, in list order, whose code or name equals the value. With entries
     * X/Alpha and Y/Beta, both "Y" and "Beta" return the second entry.
     */
    public DecisionMaker findDecisionMaker(String decisionMaker) {
        if (CoreUtils.isNotBlank(decisionMaker)) {
            for (DecisionMaker dm : decisionMakers) {
                if (CoreUtils.stringsEqual(dm.getCode(), decisionMaker)
                    || CoreUtils.stringsEqual(dm.getName(), decisionMaker)) {
                    return dm;
                }
            }
        }

        return DecisionMakers.EMPTY;
    }

    /**
     * Runs cb on this thread if the list is already loaded, and otherwise queues it for the reply
     * thread; a null cb only triggers the request.
     */
    public void runWhenLoaded(Runnable cb) {
        // Among concurrent first callers, only the one that wins this swap sends the request.
        if (requested.compareAndSet(false, true)) {
            control.Control.getInstance().sendMessage(DecisionMakerCommand.create(), callback);
        }

        // Locking on loaded keeps the check-then-add step in one block here, and the reply
        // handlers set loaded under the same lock.
        synchronized (this.loaded) {
            if (!this.loaded.get()) {
                if (cb != null) {
                    pendingCallbacks.add(cb);
                }
                return;
            }
        }

        // Runs outside the lock, so a slow callback does not block finishLoading.
        if (cb != null) {
            cb.run();
        }
    }

    public boolean isRequested() {
        return requested.get();
    }

    /**
     * Queued callbacks are kept, and the next runWhenLoaded sends a new request.
     */
    public void reset() {
        requested.set(false);
        loaded.set(false);
        decisionMakers.clear();
        selected = null;
    }

    public class DecisionMakersCallback extends ApiRequest {
        @Override
        public void failWithMessage(String err) {
            // Clearing first means the callbacks run by finishLoading see an empty list and no
            // selection.
            decisionMakers.clear();
            selected = null;

            finishLoading();

            MessageUtils.logError("Decision Makers error response received, error: " + err);
        }

        @Override
        public void dispatch(ActionContext action) {
            decisionMakers.clear();
            selected = null;

            // Reads the payload at index 0 of the parsed reply data.
            String jsonString = FieldTags.JSON_PAYLOAD.readAt(MessageUtil.parse(action.getData()), 0);

            // When the payload is null, nothing is parsed, but the finally block still sets
            // loaded and runs queued callbacks.
            try {
                if (jsonString != null) {
                    JSONObject json = new JSONObject(jsonString);

                    String defaultDecisionMaker = json.optString("default_decision_maker");

                    // Decision makers array may be missing
                    JSONArray decisionMakersJson = json.optJSONArray("decision_makers");

                    if (decisionMakersJson != null) {
                        for (int i = 0; i < decisionMakersJson.length(); i++) {
                            // getJSONObject and the DecisionMaker constructor throw on a malformed
                            // entry; entries added before it stay in the list.
                            JSONObject decisionMakerJson = decisionMakersJson.getJSONObject(i);
                            DecisionMaker dm = new DecisionMaker(decisionMakerJson);
                            decisionMakers.add(dm);

                            // Check if this is the default decision maker
                            if (CoreUtils.isNotBlank(dm.getCode())
                                && CoreUtils.stringsEqual(dm.getCode(), defaultDecisionMaker)) {
                                // Each matching entry overwrites selected, so the last entry with
                                // the default code wins; a blank code never matches.
                                selected = dm;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                MessageUtils.logErrorWithCause(e.getMessage(), e);
            } finally {
                // Always trigger callbacks when we've finished trying to load
                finishLoading();
            }
        }

        /** Sets loaded under its lock, then runs and clears the queued callbacks. */
        private void finishLoading() {
            synchronized (loaded) {
                loaded.set(true);
            }
            // Queued callbacks run on the thread that handled the reply, after loaded is true.
            for (Runnable r : pendingCallbacks) {
                r.run();
            }
            pendingCallbacks.clear();
        }
    }

    /**
     * One code and name pair; both are passed through CoreUtils.sanitize.
     */
    public static class DecisionMaker {
        public String code;
        public String name;

        /**
         * Throws JSONException when code or name is absent.
         */
        public DecisionMaker(JSONObject json) throws JSONException {
            this(json.getString("code"), json.getString("name"));
        }

        public DecisionMaker(String code, String name) {
            this.code = CoreUtils.sanitize(code);
            this.name = CoreUtils.sanitize(name);
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        /**
         * Tests identity with EMPTY, so a separate instance with equal values does not count as
         * none.
         */
        static public boolean isNone(DecisionMaker dm) {
            return dm == null || dm == DecisionMakers.EMPTY;
        }

        /**
         * Equal when both code and name match; hashCode combines the same two.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            DecisionMaker that = (DecisionMaker) o;

            if (!code.equals(that.code)) {
                return false;
            }
            return name.equals(that.name);

        }

        @Override
        public int hashCode() {
            int result = code.hashCode();
            result = 31 * result + name.hashCode();
            return result;
        }
    }

    public static class DecisionMakerCommand extends ApiMessage {
        public static String commandType = "dm";

        public DecisionMakerCommand() {
            super(commandType);
        }

        public static DecisionMakerCommand create() {
            DecisionMakerCommand msg = new DecisionMakerCommand();
            msg.initialize();
            return msg;
        }
    }
}
