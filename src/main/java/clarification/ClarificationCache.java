/*
 * Caches clarification texts per key, tracks subscribers waiting for answers, and sends at most
 * one request per full key until reset. requestClarification answers from the map, attaches the
 * caller to a request already in flight, or marks the key as requested and sends a trade request
 * whose callbacks store the text and call notifySubscriber. markComplete nulls entries and saves a
 * completion timestamp per base key, and later requests send that timestamp along.
 */
package clarification;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.contract2.ContractDescriptor;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.util.BaseUIUtil;
import control.Control;
import control.SecurityEventType;
import crypto.ContractClarificationOrigin;
import orders.OrderType;
import orders.TimeInForce;
import org.json.JSONException;
import org.json.JSONObject;
import text.CoreUtils;
import utils.CollectionUtil;
import utils.MessageUtils;

public final class ClarificationCache {

    /**
     * Marker stored while a request for a full key is in flight; it differs from null, which marks
     * a key as completed or failed.
     */
    private static final String CLARIFICATION_REQUESTED = "CLARIFICATION_REQUESTED";
    public static ClarificationCache instance;
    /**
     * Maps keys to a state: absent means never requested, the marker means in flight, null means
     * completed or failed, and any other value is the reply text.
     */
    public final Map<String, String> clarifications = new HashMap<>();
    /**
     * Subscriber lists keyed by base key; the weak references let a subscriber be garbage
     * collected without unregistering.
     */
    public final Map<String, List<WeakReference<ClarificationSubscriber>>> subscribers = new HashMap<>();
    public JSONObject timestamps;

    public static ClarificationCache getInstance() {
        if (instance == null) {
            instance = new ClarificationCache();
        }
        return instance;
    }

    public static boolean isSubscriber(ClarificationSubscriber subscriber,
                                       WeakReference<ClarificationSubscriber> reference) {
        return subscriber == reference.get();
    }

    public static boolean isSubscriberRef(ClarificationSubscriber subscriber,
                                          WeakReference<ClarificationSubscriber> reference) {
        return subscriber == reference.get();
    }

    public boolean canRequest(String symbol,
                                    ContractClarificationOrigin origin) {
        return canRequestFull(symbol, origin, SecurityEventType.UNKNOWN, null, null, null);
    }

    public boolean canRequestFull(String symbol,
                              ContractClarificationOrigin origin,
                              SecurityEventType securityEventType,
                              OrderType orderType,
                              ContractDescriptor contractDescriptor,
                              TimeInForce timeInForce) {
        String fullKey = buildFullKey(symbol, origin, securityEventType, contractDescriptor, orderType, timeInForce);
        // True when the key was never requested or holds a non-null value, the in-flight marker
        // included; false only when markComplete or a failure has nulled it.
        return !clarifications.containsKey(fullKey) ||
                clarifications.get(fullKey) != null;
    }

    public void markComplete(String symbol,
                             ContractClarificationOrigin origin,
                             SecurityEventType securityEventType,
                             ContractDescriptor contractDescriptor) {
        String baseKey = buildBaseKey(symbol, origin, securityEventType, contractDescriptor);
        // When the base key itself is not stored, every entry whose key starts with it is nulled,
        // which covers full keys built from it by appending an order type or time in force.
        // Replacing the value of an existing HashMap key does not change the map's structure, so
        // the loop can put while iterating.
        if (!clarifications.containsKey(baseKey)) {
            for (Map.Entry<String, String> entry : clarifications.entrySet()) {
                if (entry.getKey().startsWith(baseKey)) {
                    clarifications.put(entry.getKey(), null);
                }
            }
        } else {
            clarifications.put(baseKey, null);
        }

        // The timestamp is saved under the base key, and the whole JSON object is written back,
        // only when persistent storage exists.
        PersistentSettingsApi instance = UserPersistentStorage.getInstance();
        if (instance != null) {
            JSONObject timeStamps = getTimestamps(instance);

            try {
                timeStamps.put(baseKey, System.currentTimeMillis());
            } catch (JSONException e) {
                MessageUtils.logErrorWithCause("Error during adding new timestamp.", e);
            }

            instance.setContractClarificationTimeStamp(timeStamps.toString());
        }
    }

    public final JSONObject getTimestamps(PersistentSettingsApi instance) {

        if (timestamps != null) {
            return timestamps;
        }

        // Runs only until the parsed object is cached. A blank stored string or a parse error both
        // yield an empty object, so callers always get a non-null result.
        String unParsedTimestamp = instance.getContractClarificationTimeStamp();

        JSONObject parsedTimestamps = null;
        try {
            parsedTimestamps = CoreUtils.isNotEmpty(unParsedTimestamp) ? new JSONObject(unParsedTimestamp) : new JSONObject();
        } catch (JSONException e) {
            MessageUtils.logErrorWithCause("Error during parsing unParsedTimestamp", e);
        }
        timestamps = parsedTimestamps == null ? new JSONObject() : parsedTimestamps;
        return timestamps;
    }

    public final void notifySubscriber(String symbol, String baseKey, String fullKey, String resultMsg) {
        // Only the first live subscriber whose key equals fullKey is called; then the whole list
        // for the base key is removed, so other subscribers under that base key are no longer
        // tracked.
        List<WeakReference<ClarificationSubscriber>> subList = subscribers.get(baseKey);
        if (MessageUtils.hasItems(subList)) {
            for (WeakReference<ClarificationSubscriber> subRef : subList) {
                ClarificationSubscriber clarificationSubscriber = subRef.get();
                if (clarificationSubscriber != null &&
                        CoreUtils.stringsEqual(fullKey, clarificationSubscriber.getKey())) {
                    clarificationSubscriber.onClarified(symbol, resultMsg, false);
                    subscribers.remove(baseKey);
                    break;
                }
            }
        }
    }

    public void unregister(String symbol,
                           ContractClarificationOrigin origin,
                           SecurityEventType securityEventType,
                           ContractDescriptor descriptor,
                           ClarificationSubscriber subscriber) {
        String baseKey = buildBaseKey(symbol, origin, securityEventType, descriptor);
        List<WeakReference<ClarificationSubscriber>> subscriberList = subscribers.get(baseKey);
        if (MessageUtils.hasItems(subscriberList)) {
            // Matches by identity and removes every reference to this subscriber; the list stays
            // in the map even if it ends up empty.
            List<WeakReference<ClarificationSubscriber>> collected =
                    CollectionUtil.filterList(subscriberList, subscriberRef -> isSubscriber(subscriber, subscriberRef));

            if (MessageUtils.hasItems(collected)) {
                subscriberList.removeAll(collected);
            }
        }
    }

    public void requestClarification(String symbol,
                                     ContractClarificationOrigin origin,
                                     SecurityEventType securityEventType,
                                     OrderType orderType,
                                     ContractDescriptor contractDescriptor,
                                     TimeInForce timeInForce,
                                     ClarificationSubscriber clarificationSubscriber) {

        String baseKey = buildBaseKey(symbol, origin, securityEventType, contractDescriptor);
        String fullKey = buildFullKey(symbol, origin, securityEventType, contractDescriptor, orderType, timeInForce);

        // A stored entry means no new request is sent: a finished or failed result is delivered at
        // once with wasCached true, and a nulled entry is delivered as null.
        if (clarifications.containsKey(fullKey)) {
            String responseMsg = clarifications.get(fullKey);
            if (!CLARIFICATION_REQUESTED.equals(responseMsg)) {
                clarificationSubscriber.onClarified(symbol, responseMsg, true);
                return;
            } else {
                // While a request is in flight, the caller is added only if hasItems accepts the
                // existing list and the list does not already hold it. No key is set on the caller
                // here, so notifySubscriber reaches it only if its key already equals fullKey.
                List<WeakReference<ClarificationSubscriber>> weakReferences = subscribers.get(baseKey);
                if (MessageUtils.hasItems(weakReferences)) {
                    List<WeakReference<ClarificationSubscriber>> collected =
                            CollectionUtil.filterList(weakReferences, subRef -> isSubscriberRef(clarificationSubscriber, subRef));

                    if (collected.isEmpty()) {
                        weakReferences.add(new WeakReference<>(clarificationSubscriber));
                    }
                }
                return;
            }
        }

        // here fullKey not in clarifications Map and we can send request
        clarifications.put(fullKey, CLARIFICATION_REQUESTED);

        // Reuses the base key's list when one exists, so several full keys under one base key
        // share a list; put then stores the same list again.
        final List<WeakReference<ClarificationSubscriber>> subscribers1 =
                subscribers.containsKey(baseKey) ?
                        subscribers.get(baseKey) : new ArrayList<>();

        clarificationSubscriber.setKey(fullKey);
        subscribers1.add(new WeakReference<>(clarificationSubscriber));
        subscribers.put(baseKey, subscribers1);

        PersistentSettingsApi instance = UserPersistentStorage.getInstance();
        // Sends 0 when there is no storage or no saved time for the base key.
        long lastClarificationTimestamp = instance == null ? 0 : getTimestamps(instance).optLong(baseKey, 0L);

        ClarificationListener listener = new ClarificationListener() {
            @Override
            public void onSuccess(ClarificationResponse resp) {
                // The map update and the notification are deferred to the runnable given to
                // BaseUIUtil.runOnUiOrPlatform.
                BaseUIUtil.runOnUiOrPlatform(() -> handleSuccess(resp, fullKey, symbol, baseKey));
            }

            @Override
            public void onFailure(String errorMessage) {
                BaseUIUtil.runOnUiOrPlatform(() -> handleFailure(fullKey, symbol, baseKey, errorMessage));
            }

            public final void handleSuccess(ClarificationResponse resp, String fullKey, String symbol, String baseKey) {
                String resultMsg = resp.getText();

                clarifications.put(fullKey, resultMsg);

                notifySubscriber(symbol, baseKey, fullKey, resultMsg);
            }

            public final void handleFailure(String fullKey, String symbol, String baseKey, String errorMessage) {
                // Storing null marks the key as failed, so canRequestFull returns false for it,
                // and later requestClarification calls get null at once until reset.
                clarifications.put(fullKey, null);

                notifySubscriber(symbol, baseKey, fullKey, null);

                MessageUtils.logError("Contract clarification request failed: " + errorMessage);
            }
        };

        Control.getInstance().sendTradeRequest(symbol, origin, lastClarificationTimestamp, securityEventType, orderType,
                                               contractDescriptor, timeInForce, listener);
    }

    public void requestClarification(String symbol,
                                     ContractClarificationOrigin origin,
                                     ClarificationSubscriber subscriber) {
        requestClarification(symbol, origin, SecurityEventType.UNKNOWN, null, null, null, subscriber);
    }
    

    public void reset() {
        subscribers.clear();
        clarifications.clear();
        timestamps = null;
    }

    // base key extended by the order type and time in force
    public final String buildFullKey(String symbol, ContractClarificationOrigin origin, SecurityEventType securityEventType,
                                ContractDescriptor contractDescriptor, OrderType orderType, TimeInForce timeInForce) {
        String baseKey = buildBaseKey(symbol, origin, securityEventType, contractDescriptor);
        // Example: with an unset order type and a null time in force, the full key equals the base
        // key; otherwise the order type's toWireValue result and then the time in force's string
        // form are appended.
        if (!OrderType.isUnset(orderType)) {
            baseKey += orderType.getOrderType().toWireValue();
        }
        if (timeInForce != null) {
            baseKey += timeInForce;
        }
        return baseKey;
    }

    // symbol + origin, plus descriptor and security event when present
    public final String buildBaseKey(String symbol, ContractClarificationOrigin origin, SecurityEventType securityEventType, ContractDescriptor contractDescriptor) {
        // The parts are joined with no separator; the descriptor and the security event code are
        // appended only when present.
        String baseKey = symbol + origin.origin();
        if (!ContractDescriptor.isEmpty(contractDescriptor)) {
            baseKey += contractDescriptor.getDescriptor();
        }
        if (SecurityEventType.isKnown(securityEventType)) {
            baseKey += securityEventType.getCode();
        }
        return baseKey;
    }

    /**
     * Base class for callers waiting on a clarification. Its key starts empty and is set to the
     * full key when the subscriber starts a new request; onClarified does nothing unless a
     * subclass overrides it.
     */
    public abstract static class ClarificationSubscriber {
        public String key = "";

        public final void setKey(String fullKey1) {
            key = fullKey1;
        }

        public final String getKey() {
            return key;
        }

        public void onClarified(String symbol, String responseMsg, boolean wasCached) {
        }
    }
}
