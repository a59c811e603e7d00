/*
 * Sends request messages through the EngineListener and matches each reply with the callbacks
 * queued for it. Each public request method queues its callback under the reply's subtype or type
 * in callbacksByType, then calls send, which adds the API key and hands the message to the
 * connection. Replies come back as JSON through responseHandler and messageQueue to the inner
 * ResponseDispatcher, which snapshots the waiting callbacks, empties their list and runs them on
 * the executor. Meta configuration and user configuration replies are also cached behind loaded
 * flags, and requestList needs the meta configuration before it asks for the user configuration.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;
import feature.fyi.lib.communication.FYIMessageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import response.EngineListener;
import callback.DeliveryPrefsCallback;
import listeners.HtmlReplyListener;
import response.ResponseCallback;
import common.AppContext;
import text.Logger;
import text.CoreUtils;
import app.util.Strings;
import app.message.FieldDecoder;
import app.message.Message2;
import app.message.MessageSubtype;
import delivery.Priority;
import fyi.config.FyiSettingConf;
import com.raltara.ApiSession;
import settings.NotificationCallback;

/**
 * The central FYI processing pipeline that is responsible for sending the subscription
 * and request messages, the processing of messages that are returned and the notification
 * of any registered listeners.
 * <p>
 * The FYIEngine must be configured with an {@link EngineListener} object that handles
 * the actual message delivery and hands the received responses back to the engine.
 * The {@link #startSubscription} method is used to start the flow of notification messages.
 * <p>
 * Most messages have a response that is accessed by registering a {@link ResponseCallback}
 * object.  Any number of callbacks can be registered for any type of message; when the
 * response arrives, all callbacks registered for that type are invoked and then removed.
 * <p>
 * Callbacks are invoked through the engine's executor.  If the {@link EngineListener}
 * is not silent, a single worker thread is used; otherwise a {@link DirectExecutorService}
 * runs them directly.  Callbacks should return as fast as possible.
 */

public class FYIEngine {

    /**
     * Set once a user configuration reply has filled listCache; from then on requestList answers
     * from the cache on the caller's thread and sends no request.
     */
    private final AtomicBoolean listLoaded = new AtomicBoolean();
    /**
     * Same role for notificationCache and addNotificationCallback; set by a meta configuration
     * reply unless keyed callbacks consume that reply.
     */
    private final AtomicBoolean notificationsLoaded = new AtomicBoolean();
    /**
     * Holds the version of the last user configuration reply, which callers receive as the int
     * argument of onResult.
     */
    private final AtomicInteger listTotal = new AtomicInteger();
    private final AtomicInteger notificationsTotal = new AtomicInteger();
    /**
     * Grouped FyiSettingConf elements from user configuration replies; each reply appends, and
     * callers get a fresh ArrayList copy, so they cannot add to or remove from the cache.
     */
    private final List listCache = new CopyOnWriteArrayList();
    private final List notificationCache = new CopyOnWriteArrayList();
    /**
     * Waiting getMoreNotifications callers; the GET_MORE_NOTIFICATIONS entry of callbacksByType is
     * this same list, and a MORE list update in onStartSubscription empties it without calling
     * them.
     */
    private final List moreNotificationCallbacks = new CopyOnWriteArrayList();
    /**
     * Holds queryDeliveryPrefs callers; it is drained both by onDeliveryPrefsResponse and, through
     * the DELIVERY_PREFS_RESPONSE entry, by a plain ok or error reply of that subtype.
     */
    private final List prefsCallbacks = new CopyOnWriteArrayList();
    /**
     * requestList callers waiting for the chained load; every add and takeAll on it happens under
     * its own monitor, which is how only the first caller starts the load.
     */
    private final List listCallbacks = new CopyOnWriteArrayList();
    /**
     * Callback lists keyed by the sorted, joined set of element types;
     * onUserTypeConfigurationRequest removes the whole list whose key matches a reply.
     */
    private final Map keyedListCallbacks = new ConcurrentHashMap();
    /**
     * Same keying for meta configuration replies; while it is non-empty, onMetaConfiguration
     * serves these lists before the normal cache path.
     */
    private final Map keyedNotificationCallbacks = new ConcurrentHashMap();
    /**
     * addNotificationCallback callers, including the internal callback from requestList, waiting
     * for the meta configuration; guarded by its own monitor like listCallbacks.
     */
    private final List notificationCallbacks = new CopyOnWriteArrayList();

    private final List disclaimerCache = new CopyOnWriteArrayList();
    /**
     * Maps the id list of each pending disclaimer request to its listener; onDisclaimer removes
     * the entry matching the reply.
     */
    private final Map disclaimerCallbacks = Collections.synchronizedMap(new HashMap());

    /**
     * Given this engine so its listener notifications run through runOnExecutor.
     */
    private final NotificationManager2 notificationManager = new NotificationManager2(this);
    /**
     * Built around the ResponseDispatcher below; every reply from responseHandler is passed to its
     * dispatch.
     */
    private final FYIMessageHandler messageQueue = new FYIMessageHandler(new ResponseDispatcher());
    /**
     * Registered with the connection in the constructor; it forwards each JSON reply with its
     * connection object to messageQueue, on whatever thread the connection calls it.
     */
    private final FieldDecoder responseHandler = new FieldDecoder() {
        @Override
        public void decode( final JSONObject json, final Object connection) {
            messageQueue.dispatch(json, connection);
        }
    };
    /**
     * Maps a message subtype or type to the callbacks waiting for its reply. It is a
     * ConcurrentHashMap, so registerCallback may add new keys while the dispatcher reads it.
     */
    private final Map callbacksByType = new ConcurrentHashMap();

    /**
     * Requests go out through its onMessage, replies with no callback list are reported through
     * its onEvent, and its isSilent answer picks the executor.
     */
    private final EngineListener connection;
    /**
     * The last request passed to startSubscription, or null after stopSubscription;
     * updateSubscription builds its resend from it.
     */
    private final AtomicReference activeSubscription = new AtomicReference();
    private final String clientId, apiKey;
    private ExecutorService executor;

    public FYIEngine(final EngineListener conn, final String serverId, final String apiKey) {
        this.connection = conn;

        // register callbacks handlers
        conn.onSettingsListener(responseHandler);
        // Kept as clientId and later copied into subscription requests by startSubscription.
        this.clientId = serverId;
        this.apiKey = apiKey;
        // createExecutor is protected and runs here, before any subclass constructor body, so an
        // override cannot rely on subclass fields.
        this.executor = createExecutor(conn);

        // The response subtype points at prefsCallbacks; update and remove replies have their own
        // lists, so they only drain their own callers.
        callbacksByType.put(FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_RESPONSE, prefsCallbacks);
        // Sharing the named lists with this map means registerCallback and the typed reply
        // handlers fill and drain the same objects; an ok or error reply drains them just as a
        // full reply does.
        callbacksByType.put(FYIMessageSubtype.FYIMessageSubtypeEnum.GET_MORE_NOTIFICATIONS, moreNotificationCallbacks);
        // A plain ok or error reply for the user configuration request therefore reaches
        // requestList callers through onSuccess or onError.
        callbacksByType.put(FYIMessageSubtype.FYIMessageSubtypeEnum.USER_CONFIGURATION_REQUEST, listCallbacks);
        callbacksByType.put(FYIMessageSubtype.FYIMessageSubtypeEnum.META_CONFIGURATION, notificationCallbacks);
        callbacksByType.put(FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_UPDATE, new CopyOnWriteArrayList());
        callbacksByType.put(FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_REMOVE, new CopyOnWriteArrayList());
        // HTMLR replies drain disclaimerCache, which therefore holds HtmlReplyListener objects and
        // not disclaimers.
        callbacksByType.put(FYIMessageType.FYIMessageTypeEnum.HTMLR, disclaimerCache);
    }

    protected static Logger getLogger() {
        return AppContext.getInstance().getLogger();
    }

    /**
     * Merges NotificationData items that share a subscription key into one FyiSettingConf and
     * drops items whose key is null. Example: items (A, s1, p1), (B, no schedule), (A, s2, p2)
     * give [A with s1 to p1 and s2 to p2, B with no configs].
     */
    protected static List groupNotifications(final List result) {
        final Map fyiControlElementsMap = new LinkedHashMap();
        final Set acknowledgements = new LinkedHashSet();

        for (final NotificationData data : (List<NotificationData>) result) {
            if (data.getSubscriptionKey() != null) {
                FyiSettingConf element = (FyiSettingConf) fyiControlElementsMap.get(data.getSubscriptionKey());

                // Only the first item seen for a key sets the element's flags and text; later
                // items with the same key only add schedule entries.
                if (element == null) {
                    element = new FyiSettingConf(data.getSubscriptionKey(), data.isMoreAvailable(),
                        data.isSubscribed(), data.getMessageText());
                    element.setDismissible(data.isDismissible());
                    element.setRead(data.isRead());
                    fyiControlElementsMap.put(data.getSubscriptionKey(), element);
                }

                // Items without a schedule, or with a schedule but no priority, add no entry.
                if (data.getSchedule() != null) {
                    final Priority config = data.getPriority();

                    if (config != null) {
                        element.getConfigs().put(data.getSchedule(), config);
                    }
                }

                if (data.isDismissible()) {
                    acknowledgements.add(data.getSubscriptionKey());
                }
            }
        }

        // Elements come out in the order their keys were first seen, as the LinkedHashMap keeps
        // insertion order.
        final List niList = new ArrayList();

        for (final Map.Entry entry : (Set<Map.Entry>) fyiControlElementsMap.entrySet()) {
            niList.add(entry.getValue());
        }

        return niList;
    }

    /**
     * The callback joins moreNotificationCallbacks through the constructor mapping, so a plain
     * reply of that subtype drains it; it is queued before sending so a fast reply finds it.
     */
    public void getMoreNotifications(final FYISubscriptionMessage.SubscriptionRequest request, final ResponseCallback callback) {
        registerCallback(FYIMessageSubtype.FYIMessageSubtypeEnum.GET_MORE_NOTIFICATIONS, callback);

        final FYISubscriptionMessage.MoreNotificationsMessage moreMessage =
            new FYISubscriptionMessage.MoreNotificationsMessage(request);

        send(moreMessage);
    }

    /**
     * The callback is queued twice: under DELIVERY_PREFS_QUERY, which a plain ok or error reply of
     * that subtype drains, and in prefsCallbacks, which onDeliveryPrefsResponse drains.
     */
    public void queryDeliveryPrefs(final DeliveryPrefsMessage.DeliveryPrefsQuery query, final DeliveryPrefsCallback callback) {
        registerCallback(FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_QUERY, callback);
        prefsCallbacks.add(callback);
        send(query);
    }

    public void requestDisclaimer(final List uniqueIds, final MessageListener callback) {
        // Answered on the caller's thread only when every id is already cached; an empty id list
        // never counts as cached, so it is always sent.
        if (notificationManager.containsAllKeys(uniqueIds)) {
            // all requested items are cached, so callback immediately with them.
            callback.onMessage(notificationManager.buildResponse(uniqueIds));
        } else {
            // The id list itself is the map key, so a second request for an equal list replaces
            // the first listener in this map, though both stay queued under REQUEST_DISCLAIMER.
            disclaimerCallbacks.put(uniqueIds, callback);
            registerCallback(FYIMessageSubtype.FYIMessageSubtypeEnum.REQUEST_DISCLAIMER, callback);
            send(DisclaimerMessage.createRequest(uniqueIds));
        }
    }

    /**
     * Retrieves the notification meta configuration.  The callback is invoked immediately
     * if the notifications have already been loaded; otherwise it is queued and the
     * request is sent once for all queued callbacks.
     */
    public void addNotificationCallback(final NotificationCallback callback) {
        // Cached path: the callback runs on the caller's thread with a fresh copy of the cache.
        if (notificationsLoaded.get()) {
            callback.onResult(notificationsTotal.get(), new ArrayList(notificationCache));
        } else {
            boolean isFirst = false;

            // Checking emptiness and adding under one lock means only one caller per queue sends
            // the request. Example: three calls before any reply queue three callbacks and send
            // one MetaConfigurationMessage.
            synchronized (notificationCallbacks) {
                isFirst = notificationCallbacks.isEmpty();
                notificationCallbacks.add(callback);
            }

            if (isFirst) {
                final FYISubscriptionMessage.MetaConfigurationMessage request =
                    new FYISubscriptionMessage.MetaConfigurationMessage();

                send(request);
            }
        }
    }

    /**
     * List loading is chained: the meta configuration is loaded first, and the user configuration
     * request is sent only from its onResult. A failure on the first step is passed on to every
     * queued caller, and the queue is emptied.
     */
    public void requestList(final ApiSession callback) {
        if (listLoaded.get()) {
            callback.onResult(listTotal.get(), new ArrayList(listCache));
        } else {
            boolean isFirst = false;

            // Same pattern as addNotificationCallback: among callers racing before the list is
            // loaded, only the one that finds the queue empty starts the chain.
            synchronized (listCallbacks) {
                isFirst = listCallbacks.isEmpty();
                listCallbacks.add(callback);
            }

            if (isFirst) {
                // The internal callback joins notificationCallbacks; if notifications are already
                // loaded, its onResult runs at once and the user configuration request is sent
                // from this thread.
                addNotificationCallback(new NotificationCallback() {
                    // A plain ok reply for the meta configuration is forwarded as onDone only to
                    // the caller that started the load, captured here.
                    @Override public void onSuccess(final int i) {
                        callback.onDone(i);
                    }

                    // The meta configuration result itself is ignored; its arrival only triggers
                    // the second request, whose reply onUserConfigurationRequest handles.
                    @Override public void onResult(final int i, final List v) {
                        send(new FYISubscriptionMessage.UserConfigurationRequest());
                    }

                    @Override public void onFailure(final String s) {
                        for (final Object entry : takeAll(listCallbacks)) {
                            ((ApiSession) entry).onError(s);
                        }
                    }
                });
            }
        }
    }

    public void markDisclaimerRead(final List uniqueIds, final ResponseCallback callback) {
        final DisclaimerMessage message = DisclaimerMessage.createRead(uniqueIds);

        // The callback is registered before the request is sent.
        registerCallback(FYIMessageSubtype.FYIMessageSubtypeEnum.MARK_DISCLAIMER_READ, callback);
        send(message);
    }

    /**
     * Remove the delivery preferences using the passed information and register the
     * response callback before sending the request.
     *
     * @param rmsg The mesage with the filter information
     * @param callback The callback
     */
    public void removeDeliveryPrefs(final DeliveryPrefsMessage.DeliveryPrefsRemove rmsg, final ResponseCallback callback) {
        registerCallback(FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_REMOVE, callback);
        send(rmsg);
    }

    public void updateSubscription(final String sessionId, final boolean status) {
        final FYISubscriptionMessage.SubscriptionRequest existing =
            (FYISubscriptionMessage.SubscriptionRequest) activeSubscription.get();

        // Resends the start message with a new active flag and tag only when a listener is
        // registered and a subscription is active; otherwise nothing is sent.
        if (notificationManager.hasListeners() && (existing != null)) {
            // The resent request comes from withKey on the stored one and the greatest
            // notification id seen, which is null before any list update has arrived.
            final FYISubscriptionMessage.SubscriptionRequest request = existing.withKey(notificationManager.getLastKey());

            // No callback is registered for this resend.
            request.setActive(status);
            request.setTag(sessionId);

            final FYISubscriptionMessage.StartSubscriptionMessage ssm =
                new FYISubscriptionMessage.StartSubscriptionMessage(request);

            send(ssm);
        }
    }

    public void setSubscriptionFlag(final boolean status) {
        // Same resend with no tag.
        updateSubscription(null, status);
    }

    /**
     * Used for every callback and listener task of this engine and by NotificationManager2; once
     * the executor is shut down, work is logged and dropped rather than handed to execute.
     */
    protected void runOnExecutor(final Runnable run) {
        if (!executor.isShutdown()) {
            executor.execute(run);
        } else {
            getLogger().log("excutor processing skipped as executor is shut down");
        }
    }

    /**
     * The listener lands in disclaimerCache through the HTMLR entry of callbacksByType; the next
     * HTMLR reply goes to every listener queued so far, and a plain ok or error reply of type
     * HTMLR drains them too.
     */
    public void sendHtmlr(final String serverId, final HtmlReplyListener callback) {
        registerCallback(FYIMessageType.FYIMessageTypeEnum.HTMLR, callback);
        send(new HtmlMessage(serverId));
    }

    /**
     * Keyed by the message type MARK_READ rather than a subtype, so only a reply reported under
     * that type reaches this callback.
     */
    public void markRead(final String id, final boolean status, final ResponseCallback callback) {
        registerCallback(FYIMessageType.FYIMessageTypeEnum.MARK_READ, callback);
        send(new MarkReadMessage(id, status));
    }

    /**
     * Every outgoing message passes here; the API key is written into it only when non-empty, and
     * the message is then handed to the connection on the caller's thread.
     */
    private void send(final Message2 message) {
        if (CoreUtils.isNotEmpty(apiKey)) {
            message.putString(FYIFields.b, apiKey);
        }

        connection.onMessage(message);
    }

    /**
     * Nothing in this class assigns a new executor, so after this call, and after reset, no
     * further callback or listener task runs.
     */
    public void shutdownExecutor() {
        executor.shutdown();
    }

    public void startSubscription(final FYISubscriptionMessage.SubscriptionRequest request, final ResponseCallback callback) {
        // The request's name is replaced by clientId only when clientId is non-empty and
        // Strings.isValidKey accepts the request key; otherwise the caller's name stays.
        if (CoreUtils.isNotEmpty(clientId) && Strings.isValidKey(request.getKey())) {
            request.setName(clientId);
        }

        registerCallback(FYIMessageSubtype.FYIMessageSubtypeEnum.START_SUBSCRIPTION, callback);
        // Stored before sending; only stopSubscription clears it, and updateSubscription rebuilds
        // its resend from it.
        activeSubscription.set(request);

        final FYISubscriptionMessage.StartSubscriptionMessage ssm =
            new FYISubscriptionMessage.StartSubscriptionMessage(request);

        send(ssm);
    }

    public void stopSubscription(final String subscriptionId, final ResponseCallback callback) {
        registerCallback(FYIMessageSubtype.FYIMessageSubtypeEnum.STOP_SUBSCRIPTION, callback);

        send(new FYISubscriptionMessage.StopSubscriptionMessage(subscriptionId));
        // Cleared after sending, so updateSubscription sends nothing more until the next
        // startSubscription.
        activeSubscription.set(null);
    }

    /**
     * Applies a configuration change to the cached element whose key equals the message name; the
     * scan stops at the first such element whose applyConfig returns true and goes on past ones
     * that return false.
     */
    private void updateConfigurationCache(final FYISubscriptionMessage.ConfigurationMessage cm) {
        for (final Object entry : listCache) {
            final FyiSettingConf element = (FyiSettingConf) entry;

            if (element.getKey().equals(cm.getName())) {
                if (element.applyConfig(cm)) {
                    break;
                }
            }
        }
    }

    /**
     * Lists for types not set up in the constructor, such as START_SUBSCRIPTION or MARK_READ, are
     * created on first use; computeIfAbsent on the ConcurrentHashMap makes racing first
     * registrations share one list. Registering the same callback twice makes it run twice.
     */
    private void registerCallback(final MessageSubtype type, final ResponseCallback callback) {
        ((List) callbacksByType.computeIfAbsent(type, k -> new CopyOnWriteArrayList())).add(callback);
    }

    /**
     * Copies and clears the list under its lock, so a callback added under the same lock is
     * either taken here or left for the next reply.
     */
    private static List takeAll(final List callbacks) {
        synchronized (callbacks) {
            final List copy = new ArrayList(callbacks);

            callbacks.clear();
            return copy;
        }
    }

    public void addListener(final IFYINotificationListener listener) {
        notificationManager.addListener(listener);
    }

    public void setConfigurationList(final FYISubscriptionMessage.ConfigurationListMessage cl, final ResponseCallback callback) {
        // The cache is changed only when the list is already loaded, and before the request is
        // sent; an error reply leaves the change in place.
        if (listLoaded.get()) {
            for (final FYISubscriptionMessage.ConfigurationMessage cm
                    : (List<FYISubscriptionMessage.ConfigurationMessage>) cl.getConfigurations()) {
                updateConfigurationCache(cm);
            }
        }

        registerCallback(FYIMessageSubtype.FYIMessageSubtypeEnum.SET_CONFIGURATION_LIST, callback);
        send(cl);
    }

    /**
     * Sends the delivery prefs update and registers the callback for its response.
     */
    public void updateDeliveryPrefs(final DeliveryPrefsMessage.DeliveryPrefsUpdate prefs, final ResponseCallback callback) {
        registerCallback(FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_UPDATE, callback);
        send(prefs);
    }

    protected ExecutorService createExecutor(final EngineListener conn) {
        // A host that is not silent gets one worker thread, so callbacks run one at a time in order.
        // Otherwise they run on the calling thread.
        return !conn.isSilent() ? Executors.newFixedThreadPool(1, new ThreadFactory() {
            // Each thread the pool asks for takes the next number: the first worker is named
            // FYIEngine :0, and a replacement after it dies would be FYIEngine :1.
            private int threadCounter = 0;

            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(r, "FYIEngine :" + threadCounter++);
            }
        }) : new DirectExecutorService();
    }

    /**
     * Queued callbacks are discarded without being called, so their callers never get a result;
     * since several of these lists are also values in callbacksByType, those entries empty too.
     * The loaded flags, caches and lists created by registerCallback are not touched.
     */
    public void reset() {
        notificationCallbacks.clear();
        listCallbacks.clear();
        keyedListCallbacks.clear();
        keyedNotificationCallbacks.clear();
        moreNotificationCallbacks.clear();
        prefsCallbacks.clear();
        disclaimerCache.clear();
        notificationManager.clear();
        shutdownExecutor();
    }

    /**
     * Receives the decoded replies; the callback handlers snapshot and empty the waiting list and
     * run it as one task on the executor, logging each callback's exception so the rest still run.
     */
    private final class ResponseDispatcher implements FYIMessageListener {
        @Override
        public void onReply(final MessageSubtype type, final int code, final Object connection) {
            // The type may be a subtype or a message type such as HTMLR or MARK_READ, as both
            // kinds are keys of callbacksByType.
            final List callbacks = (List) callbacksByType.get(type);

            if (callbacks != null) {
                // The task iterates this snapshot, so callbacks registered after the clear wait
                // for the next reply of this type.
                final List copy = new ArrayList(callbacks);

                callbacks.clear();

                runOnExecutor(new Runnable() {
                    public void run() {
                        for (final ResponseCallback entry : (List<ResponseCallback>) copy) {
                            try {
                                entry.onSuccess(code);
                            } catch (final Exception e) {
                                AppContext.getInstance().getLogger().error(e);
                            }
                        }
                    }
                });
            } else {
                // Only a type that has never had a callback list is reported as an event; a known
                // type with an empty list is ignored.
                FYIEngine.this.connection.onEvent("Unrecognized OK messaged received", connection);
            }
        }

        @Override
        public void onDeliveryPrefsResponse(final DeliveryPrefsMessage.DeliveryPrefsResponse response) {
            final List copy = new ArrayList(prefsCallbacks);

            prefsCallbacks.clear();
            runOnExecutor(new Runnable() {
                public void run() {
                    for (final Object entry : copy) {
                        try {
                            // Only DeliveryPrefsCallback entries get the full response; the same
                            // objects stay queued under DELIVERY_PREFS_QUERY until a plain reply
                            // of that subtype arrives.
                            if (entry instanceof DeliveryPrefsCallback) {
                                final DeliveryPrefsCallback nc = (DeliveryPrefsCallback) entry;

                                nc.onDeliveryPrefs(response);
                            }
                        } catch (final Exception e) {
                            AppContext.getInstance().getLogger().error(e);
                        }
                    }
                }
            });
        }

        @Override
        public void onDisclaimer(final DisclaimerMessage disclaimers, final Object connection) {
            // Cached first, so a later requestDisclaimer for ids that are all in this reply is
            // answered locally.
            notificationManager.cacheResponse(disclaimers);

            // The listener is found only when the reply's disclaimer list equals the key
            // requestDisclaimer stored; it is then called on the dispatching thread, not the
            // executor.
            final MessageListener callback = (MessageListener) disclaimerCallbacks.remove(disclaimers.getDisclaimers());

            if (callback != null) {
                callback.onMessage(disclaimers);
            }
        }

        @Override
        public void onUserTypeConfigurationRequest(final UserTypeConfigurationRequest request, final Object connection) {
            // Grouped like other item lists, then keyed by its distinct element types in sorted
            // order, so replies with the same set of types give the same key whatever their item
            // order.
            final List elements = groupNotifications(request.getItemList());
            final Set types = new TreeSet();

            for (final Object entry : elements) {
                final FyiSettingConf element = (FyiSettingConf) entry;

                types.add(element.getKey().getType());
            }

            final String key = Strings.join(types);
            List callbacks;

            synchronized (keyedListCallbacks) {
                callbacks = (List) keyedListCallbacks.remove(key);
            }

            final int version = request.getVersion();

            // Nothing is cached here; without callbacks under that key the reply is dropped.
            if (callbacks != null) {
                runOnExecutor(new Runnable() {
                    public void run() {
                        for (final Object entry : callbacks) {
                            try {
                                final ApiSession lc = (ApiSession) entry;

                                lc.onResult(version, new ArrayList(elements));
                            } catch (final Exception e) {
                                AppContext.getInstance().getLogger().error(e);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onMetaConfiguration(final ItemListMessage response, final Object connection) {
            final List elements = groupNotifications(response.getItemList());

            // need to check for keyed callbacks here.

            if (!keyedNotificationCallbacks.isEmpty()) {
                List callbacks;

                // While keyed callbacks wait, an empty reply goes to all of them and clears the
                // map, and a non-empty one goes only to the list under its type key.
                if (elements.isEmpty()) {
                    callbacks = new ArrayList();

                    for (final Object entry : keyedNotificationCallbacks.values()) {
                        callbacks.addAll((List) entry);
                    }

                    keyedNotificationCallbacks.clear();
                } else {
                    final Set types = new TreeSet();

                    for (final Object entry : elements) {
                        final FyiSettingConf element = (FyiSettingConf) entry;

                        types.add(element.getKey().getType());
                    }

                    final String key = Strings.join(types);

                    callbacks = (List) keyedNotificationCallbacks.remove(key);
                }

                if (callbacks != null) {
                    runOnExecutor(new Runnable() {
                        public void run() {
                            for (final Object entry : callbacks) {
                                try {
                                    final NotificationCallback nc = (NotificationCallback) entry;

                                    nc.onResult(response.getVersion(), new ArrayList(elements));
                                } catch (final Exception e) {
                                    AppContext.getInstance().getLogger().error(e);
                                }
                            }
                        }
                    });

                    // A reply consumed by keyed callers neither fills the cache nor sets
                    // notificationsLoaded; when no list matched the key, control falls through to
                    // the normal path below.
                    return;
                }
            }

            // Each reply appends, so two replies of three elements each leave six in the cache.
            notificationCache.addAll(elements);
            notificationsTotal.set(response.getVersion());
            // Cache and version are set before the flag, so a caller that sees the flag true in
            // addNotificationCallback also finds them filled.
            notificationsLoaded.set(true);

            // Takes the queue under the lock addNotificationCallback adds under; a caller that
            // read the flag before it was set but queues after this becomes first of a new queue
            // and sends another request.
            final List copy = takeAll(notificationCallbacks);
            runOnExecutor(new Runnable() {
                public void run() {
                    for (final Object entry : copy) {
                        try {
                            final NotificationCallback nc = (NotificationCallback) entry;

                            // Total and cache are read when the task runs, so a later reply
                            // processed before it shows here.
                            nc.onResult(notificationsTotal.get(), new ArrayList(notificationCache));
                        } catch (final Exception e) {
                            AppContext.getInstance().getLogger().error(e);
                        }
                    }
                }
            });
        }

        @Override
        public void onStartSubscription(final NotificationListMessage message, final Object connection) {
            // sets the new notification count
            final IFYINotificationListener.NotficationTypeUpdate type = message.getUpdateType();

            // A MORE update drops waiting getMoreNotifications callbacks without calling them.
            if (type == IFYINotificationListener.NotficationTypeUpdate.MORE) {
                moreNotificationCallbacks.clear();
            }

            // The count update is queued before the list update, so listeners receive them in that
            // order on the executor.
            notificationManager.notifyCountUpdate(IFYINotificationListener.CountUpdateType.NOTIFICATION, type,
                message.getBadgeNumber(), message.getCount());
            notificationManager.notifyListUpdate(type, message.getNotifications());
        }

        @Override
        public void onErrorReply(final MessageSubtype type, final int code, final String message, final Object connection) {
            // Mirrors onReply but calls onError; an unknown type is only logged, not reported to
            // the connection.
            final List callbacks = (List) callbacksByType.get(type);

            if (callbacks != null) {
                final List copy = new ArrayList(callbacks);

                callbacks.clear();
                runOnExecutor(new Runnable() {
                    public void run() {
                        for (final Object entry : copy) {
                            try {
                                final ResponseCallback rc = (ResponseCallback) entry;

                                rc.onError(message);
                            } catch (final Exception e) {
                                AppContext.getInstance().getLogger().error(e);
                            }
                        }
                    }
                });
            } else {
                AppContext.getInstance().getLogger().err(message);
            }
        }

        /**
         * Caches the configured notification list and notifies the waiting list callbacks.
         */
        @Override
        public void onUserConfigurationRequest(final UserConfigResponse response, final Object connection) {
            final List list = groupNotifications(response.getItemList());

            listCache.addAll(list);
            listTotal.set(response.getVersion());
            // Version and cache are set before listLoaded for the same reason as in
            // onMetaConfiguration.
            listLoaded.set(true);

            // These callers include the one whose chained request produced this reply, along with
            // any that queued meanwhile.
            final List copy = takeAll(listCallbacks);
            runOnExecutor(new Runnable() {
                public void run() {
                    for (final Object entry : copy) {
                        try {
                            final ApiSession nc = (ApiSession) entry;

                            nc.onResult(listTotal.get(), new ArrayList(listCache));
                        } catch (final Exception e) {
                            AppContext.getInstance().getLogger().error(e);
                        }
                    }
                }
            });
        }

        @Override
        public void onBadgeNumber(final NotificationListMessage.BadgeNumberMessage notification, final Object connection) {
            // The reply's version goes in the message argument, under the BADGE count type.
            notificationManager.notifyCountUpdate(IFYINotificationListener.CountUpdateType.BADGE,
                IFYINotificationListener.NotficationTypeUpdate.SUBSCRIPTION,
                notification.getVersion(), notification.getCount());
        }

        @Override
        public void onHtmlReply(final HtmlReplyMessage reply, final Object connection) {
            final List copy = new ArrayList(disclaimerCache);

            disclaimerCache.clear();

            for (final Object entry : copy) {
                final HtmlReplyListener callback = (HtmlReplyListener) entry;

                // Each listener gets its own task, unlike the single batch task of the other
                // handlers.
                runOnExecutor(new Runnable() {
                    public void run() {
                        callback.onReply(reply);
                    }
                });
            }
        }

        @Override
        public void onUpdate(final NotificationMessage.UpdateNotificationMessage notification, final Object connection) {
            final FYINotification n = notification.toNotification();
            final Integer badge = notification.getBadgeCount();

            // The badge count is optional; when present it is sent as a NOTIFICATION count with
            // the notification's number as the message argument.
            if (badge != null) {
                notificationManager.notifyCountUpdate(IFYINotificationListener.CountUpdateType.NOTIFICATION,
                    IFYINotificationListener.NotficationTypeUpdate.SUBSCRIPTION, n.getNumber(),
                    badge.intValue());
            }

            // Only updates that convert to a notification are applied; notificationManager then
            // checks the id against those already received.
            if (n != null) {
                notificationManager.updateNotification(n);
            } else {
                AppContext.getInstance().getLogger().log(
                    "Unknow notification received: "
                    + notification.encodeWith(IJSONMessage.EncodeTypeValue.JSON_ENCODING));
            }
        }

    }

}
