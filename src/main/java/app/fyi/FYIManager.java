/*
 * Manages one FYIEngine, a lock-guarded list of received notifications and a total count, and
 * passes every change to registered FyiCallback listeners. start creates the engine on first use
 * and registers NotificationHandler with it; destroy drops the engine and the list. Almost every
 * request goes through withEngine, which does nothing while no engine exists, so calls made before
 * start or after destroy have no effect. Engine replies arrive in this package's callback classes,
 * which reach back through the static accessors at the end. Those accessors update the list, the
 * count or the active flag, or notify listeners.
 */
package app.fyi;

import static java.lang.String.format;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.raltara.service.PushService2;

import app.command.FyiCommand;
import app.command.JsonCommand;

import com.raltara.ApiSession;
import config.ConfigListHandler;
import fyiconfig.ActiveConfigListener;
import fyiconfig.AllConfigListener;
import settings.NotificationCallback;
import fyi.config.FyiSettingConf;
import fyi.config.FYIPropertyBounds;
import fyi.config.FYIPropertyType;

import control.Control;

import feature.fyi.lib.model.DeliveryPrefsMessage;
import feature.fyi.lib.model.DisclaimerItem;
import feature.fyi.lib.model.DisclaimerMessage;
import feature.fyi.lib.model.FYIEngine;
import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.IFYINotificationListener;
import feature.fyi.lib.model.IJSONMessage;
import feature.fyi.lib.model.InternedIdentifier;
import feature.fyi.lib.model.MessageListener;
import feature.fyi.lib.model.FYISubscriptionMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;


import app.message.FieldDecoder;
import app.message.Message2;

import app.misc.SessionMessage;

import response.EngineListener;
import response.ResponseCallback;

import app.shared.util.MobileTool;

import callback.DeliveryPrefsCallback;
import listeners.HtmlReplyListener;

import text.CoreUtils;

import utils.AppContextFacade;
import utils.BaseLogger;
import utils.DebugSettings;
import utils.MessageUtils;

public class FYIManager {
    public static final BaseLogger LOG;
    static{
        // The sink looks up getLogger() at each call rather than capturing it. Debug lines pass
        // only when extended logging is enabled; errors, warnings and plain logs always pass.
        LogBridge.install(new LogBridge(new LogBridge.Sink() {
            @Override
            public void onException(Exception e) {
                getLogger().err("", e);
            }

            public boolean isExtLogEnabled() {
                return getLogger().extLogEnabled();
            }

            @Override
            public void debug(String message) {
                if(isExtLogEnabled()) getLogger().debug(message);
            }

            @Override
            public void err(String message) {
                getLogger().err(message);
            }

            @Override
            public void log(String message) {
                getLogger().log(message);
            }

            @Override
            public void warning(String message) {
                getLogger().warning(message);
            }
        }));
        LOG = new BaseLogger("FYI: ");
    }
    /**
     * Null until initEngine runs from start, and reset to null by destroy; written under lock.
     */
    public FYIEngine engine;
    /**
     * Guarded by lock. NotificationHandler appends new items in arrival order, and the last item
     * is the paging cursor for fetchSince.
     */
    public final List<FYINotification> notifications = new ArrayList<>();
    public final Object lock = new Object();
    /**
     * Set by start, cleared by stop, flipped by toggleSubscription. After each MORE page it is set
     * to whether that page was full.
     */
    public volatile boolean active;
    /**
     * Total count from the last onCountUpdate, zeroed by start and destroy; listeners get it plus
     * the status listener's pending count.
     */
    public int count;
    /**
     * Copy-on-write, so listeners can be added or removed while a notify loop is iterating.
     */
    public final List<FyiCallback> listeners = new CopyOnWriteArrayList<>();
    public final IFYINotificationListener notificationListener = new NotificationHandler(this);
    public FieldDecoder settingsListener;
    /**
     * limit is the full page size and threshold the smaller top-up size used by the loading
     * methods.
     */
    public final int limit;
    public final int threshold;
    public boolean notifyEnabled;
    public StatusListener statusListener;

    /**
     * Extends raw Consumer so watchSetting can pass the same object to getSetting, whose accept
     * receives the matching FyiSettingConf.
     */
    public interface SettingCallback extends Consumer{
        void onSetting(InternedIdentifier id);
    }

    public FYIManager(int limit, int threshold) {
        super();
        this.limit = limit;
        this.threshold = threshold;
    }

    public StatusListener getStatusListener() {
        return this.statusListener;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public boolean isEnabled() {
        return this.active;
    }

    public void setNotifyEnabled(boolean status) {
        this.notifyEnabled = status;
    }

    public void addListener(FyiCallback listener) {
        // Duplicates are ignored. A new listener is at once given the current count and list, so
        // it does not wait for the next change.
        if (this.listeners.contains(listener)) {
            return;
        }
        this.listeners.add(listener);
        this.notifyListenerState(listener);
    }

    public void start(String id) {
        boolean gotEngine;
        Object object = this.lock;
        // Engine creation and the state reset share the lock with destroy. gotEngine remembers
        // whether an engine already existed before this call.
        synchronized (object) {
            this.count = 0;
            this.active = true;
            gotEngine = null != this.engine;
            if (!gotEngine) this.initEngine();
         }
         // Runs outside the lock. A reused engine only gets the subscription flag, while a freshly
         // created one also starts the subscription for id through loadSetting.
         this.withEngine(engine -> this.applySubscription(gotEngine, id, engine));
    }

    public void stop() {
        // Only the flag and the listeners' displays are cleared; the engine and stored
        // notifications stay until destroy.
        this.active = false;
        for(FyiCallback listener:this.listeners) {
            listener.onClear();
        }
    }

    public void removeListener(FyiCallback listener) {
        this.listeners.remove(listener);
    }

    public void updateConfigs(List<FyiSettingConf> list, ResponseCallback callback) {
        withEngine(engine -> saveConfigs(list, callback, engine));
    }

    public void sendConfigUpdate(List items, ResponseCallback callback) {
        // These three send methods read the engine directly and, unlike withEngine, log nothing
        // when it is null; the callback is then never called.
        FYIEngine currentEngine = this.engine;
        if (nonNull(currentEngine)) {
            DeliveryPrefsMessage.DeliveryPrefsUpdate command = new DeliveryPrefsMessage.DeliveryPrefsUpdate();
            command.setItems(items);
            currentEngine.updateDeliveryPrefs(command, callback);
        }
    }

    public void sendSettings(List items, ResponseCallback callback) {
        FYIEngine currentEngine = this.engine;
        if (nonNull(currentEngine)) {
            DeliveryPrefsMessage.DeliveryPrefsRemove command = new DeliveryPrefsMessage.DeliveryPrefsRemove();
            command.setItems(items);
            currentEngine.removeDeliveryPrefs(command, callback);
        }
    }

    public void sendFeedback(DeliveryPrefsCallback callback) {
        FYIEngine currentEngine = this.engine;
        if (nonNull(currentEngine)) {
             currentEngine.queryDeliveryPrefs(new DeliveryPrefsMessage.DeliveryPrefsQuery(), callback);
        }
    }

    public void updateSetting(String id, boolean enabled, Consumer callback) {
        // Reads the current configs, flips the named one if needed and writes the whole list back.
        // For example, id "x" stored as disabled with enabled=true becomes enabled, and callback
        // gets it after the server reports success. If the state already matches, callback gets it
        // at once; if the id is missing, callback is never called.
        fetchConfigs(new BaseLoggingCallback(LOG) {
                @Override
                public void onConfigs(int count, List<FyiSettingConf> configs) {
                    FyiSettingConf config = findConfig(configs, id);
                    if(isNull(config)) {
                        getLogger().err(format(".updateSetting. Config setting %s was not found.", id));
                        return;
                    }
                    if(enabled!=config.isEnabled()) {
                        config.setEnabled(enabled);
                        updateConfigs(configs, new BaseLoggingCallback(getLogger()) {
                                @Override
                                public void onSuccess(int status) {
                                    super.onSuccess(status);
                                    if(nonNull(callback)) callback.accept(config);
                                }

                                @Override
                                public void onConfigs(int code, List<FyiSettingConf> configs) {
                                }
                            });
                    }else {
                        getLogger().log(format(".updateSetting. Config setting %s was not modified", id));
                        if(nonNull(callback)) callback.accept(config);
                    }
                }
            });
    }

    public void getSetting(String id, Consumer callback) {
        // Uses the notification list request; callback is called only when a config with the id's
        // name is in the result.
        fetchAll(new ApiSession() {
                @Override
                public void onError(String error) {
                    getLogger().err(".getActiveConfiguration Error occurred: " + error);
                }

                @Override
                public void onResult(int count, List<FyiSettingConf> list) {
                    FyiSettingConf config = findConfig(list, id);
                    if(isNull(config)) {
                        getLogger().err(format(".getSetting. Config setting %s was not found.", id));
                        return;
                    }
                    callback.accept(config);
                }

                @Override
                public void onDone(int count) {
                }
            });
    }

    public void destroy() {
        FYIEngine currentEngine;
        Object object = this.lock;
        synchronized (object) {
            // The list and count are cleared and the field nulled under the lock; reset runs after
            // it is released.
            this.notifications.clear();
            this.count = 0;
            currentEngine = this.engine;
            this.engine = null;
        }
        if (nonNull(currentEngine)) {
            currentEngine.reset();
            LOG.log("FYI engine destroy", true);
        }
    }

    public void fetchAll(ApiSession callback) {
        this.withEngine(engine->requestNotifications(callback, engine));
    }

    /** The same list for the FYI screen's load: its rows and count, or the error. */
    public void fetchAll(request.FyiRequestListener listener) {
        fetchAll(new ApiSession() {
            @Override public void onResult(int count, List<FyiSettingConf> configs) {
                listener.onSuccess(count, configs);
            }

            @Override public void onError(String error) {
                listener.onError(error);
            }

            @Override public void onDone(int count) {
                listener.onProgress(count);
            }
        });
    }

    /** The user's own (active) configurations: the engine's user configuration list. */
    public void fetchActiveConfigs(ActiveConfigListener callback) {
        fetchAll(callback);
    }

    /** Every configuration the server offers: the engine's meta configuration list. */
    public void fetchAllConfigs(AllConfigListener callback) {
        // Adapts the engine's NotificationCallback to AllConfigListener: a success status goes to
        // onDone, a failure message to onError.
        this.withEngine(engine -> engine.addNotificationCallback(new NotificationCallback() {
            @Override public void onSuccess(int status) {
                callback.onDone(status);
            }

            @Override public void onResult(int version, List configs) {
                callback.onResult(version, configs);
            }

            @Override public void onFailure(String message) {
                callback.onError(message);
            }
        }));
    }

    public void fetchConfigs(ConfigListHandler callback) {
        this.withEngine(engine->this.doRequest(callback, engine));
    }

    public void requestDetailAction(InternedIdentifier id, MessageListener callback) {
        this.withEngine(engine->requestDetail(id, callback, engine));
    }

    public void requestUpdate(InternedIdentifier id, ResponseCallback callback) {
        this.withEngine(engine-> requestConfig(id, callback, engine));
    }

    public void requestSettingState(String id, boolean enabled, ResponseCallback callback) {
       this.withEngine(engine->this.requestSetting(id, enabled, callback, engine));
    }

    public void fetchSetting(String id, HtmlReplyListener callback) {
        this.withEngine(engine->requestSettingValue(id, callback, engine));
    }

    public void watchSetting(String id, SettingCallback callback) {
        // When the setting exists, callback first gets its key, then through getSetting the full
        // config from a second request. A missing setting produces no call at all.
        fetchConfigs(new BaseLoggingCallback(LOG) {
            @Override
                public void onConfigs(int count, List<FyiSettingConf> configs) {
                    FyiSettingConf config = findConfig(configs, id);
                    if (nonNull(config)) {
                        callback.onSetting(config.getSettingKey());
                        getSetting(id, callback);
                    }
                }
            });
    }

    public void refreshIfNeeded(String id) {
        // An ignored id only re-broadcasts the stored count; any other id is marked read on the
        // server, and only errors from that are logged.
        if(this.statusListener.isIgnored(id)) {
            this.notifyListenersCount(this.count);
        }else {
            this.withEngine(engine->this.subscribeTopic(id, engine));
        }
    }

    public final void subscribeTopic(String id, FYIEngine engine) {
        // SubscribeCallback logs failures and does nothing on success.
        engine.markRead(id, true, new SubscribeCallback(this));
    }

    public void readNotification(FYINotification notification) {
        this.withEngine(engine->this.receiveNotification(notification, engine));
    }

    public void loadConfig(String id, ResponseCallback callback) {
        this.withEngine(engine->this.fetchSettings(id, callback, engine));
    }

    public void loadMore() {
        // Always asks for threshold more, whatever is already stored.
        this.loadCount(this.threshold);
    }

    /**
     * With limit 50 and threshold 20: an empty list loads 50. A list of 35 loads 20 because 35+20
     * reaches 50. A list of 10 loads 50 because 10+20 is only 30. A list of 50 or more loads
     * nothing.
     */
    public void loadMoreIfNeeded() {
        int count = this.notifications.size();
        if (count >= this.limit) {
            return;
        }
        if (0 != count && count + this.threshold >= this.limit) {
            // Uses threshold, but never more than limit.
            var n2 = this.threshold >= this.limit ? this.limit : this.threshold;
            this.loadCount(n2);
            return;
        }
        int n3 = this.limit;
        this.loadCount(n3);
    }

    public void toggleSubscription() {
        // Needs at least one stored notification, since the first one is passed on. The handler
        // then re-requests the list for it before active is flipped.
        List<FYINotification> list = this.notifications;
        FYINotification state = list.get(0);
        this.notificationListener.onNotification(IFYINotificationListener.NotficationTypeUpdate.SUBSCRIPTION, state);
        this.active = !this.active;
    }

    public final void initEngine() {
        String debugHost = DebugSettings.getInstance().getHost();
        // Called under the lock from start. The listener forwards every engine message to Control
        // as a SessionMessage, with a FyiCommand carrying the current settings decoder.
        this.engine = new FYIEngine(new EngineListener(){
            @Override
            public void onMessage(Message2 message) {
                Control.getInstance().sendMessage(new SessionMessage(message), new FyiCommand(getSettingsListener(FYIManager.this), FYIManager.this));
            }

            @Override
            public void onEvent(final String event, final Object payload) {
                // The payload is cast to JsonCommand, but only the event name is logged.
                this.onEventError(event, (JsonCommand) payload);
            }

            public void onEventError(final String event, final JsonCommand command) {
                    getLogger().err(event);
            }

            @Override
            public boolean isSilent() {
                return false;
            }

            @Override
            public void onSettingsListener(FieldDecoder fyiSettingsListener) {
                // The decoder arrives from the engine and is stored here for later FyiCommand
                // instances.
                setSettingsListener(FYIManager.this, fyiSettingsListener);
            }
        }, debugHost, null);
        LOG.log("FYI engine init done", true);
    }

    public static void requestNotifications(ApiSession callback, FYIEngine engine) {
        engine.requestList(callback);
    }

    public static void requestDetail(InternedIdentifier id, MessageListener callback, FYIEngine engine) {
        // The engine call takes a list, so the single id is wrapped as a one-element unmodifiable
        // list.
        engine.requestDisclaimer(ObjectListUtil.wrap(id), callback);
    }

    public static void requestConfig(InternedIdentifier id, ResponseCallback callback, FYIEngine engine) {
        engine.markDisclaimerRead(SingletonListUtil.wrap(id), callback);
    }

    public static void requestSettingValue(String id, HtmlReplyListener callback, FYIEngine engine) {
        engine.sendHtmlr(id, callback);
    }

    public final void doRequest(ConfigListHandler callback, FYIEngine engine) {
        // ConfigRefreshCallback converts the engine's configs before callback sees them.
        engine.addNotificationCallback(new ConfigRefreshCallback(this, LOG, callback));
    }

    public final void receiveNotification(FYINotification notification, FYIEngine engine) {
        // The fresh list goes to NotificationRefreshCallback, which then flips the setting for
        // this notification's type.
        engine.requestList(new NotificationRefreshCallback(this, notification));
    }

    public final void requestSetting(String id, boolean enabled, ResponseCallback callback, FYIEngine engine) {
        // Stopping comes first. SettingEnableCallback then restarts the subscription with id when
        // enabling, or with "-1" when disabling.
        engine.stopSubscription(id, new SettingEnableCallback(this, enabled, id, callback));
    }

    public final void applySubscription(boolean gotEngine, String id, FYIEngine engine) {
        engine.addListener(this.notificationListener);
        if (gotEngine) {
            // An existing engine is already subscribed, so only the flag is refreshed.
            engine.setSubscriptionFlag(this.notifyEnabled);
        } else {
            this.loadSetting(id);
        }
    }

    public final void saveConfigs(List<FyiSettingConf> list, ResponseCallback callback, FYIEngine engine) {
        FYISubscriptionMessage.ConfigurationListMessage configs = new FYISubscriptionMessage.ConfigurationListMessage();
        // Builds one JSON-encoded message for all configs.
        configs.encodeWith(IJSONMessage.EncodeTypeValue.JSON_ENCODING);
        for(FyiSettingConf fyi:list) {
            // One ConfigurationMessage goes out for each non-null property bound. A config with
            // two types where one bound is null yields one message.
            Map<FYIPropertyType, FYIPropertyBounds> values = fyi.getValues();
            boolean hasSettings = false;
            for(FYIPropertyType key:values.keySet()) {
                FYIPropertyBounds value = values.get(key);
                if(nonNull(value)) {
                    configs.addConfiguration(
                            new FYISubscriptionMessage.ConfigurationMessage(fyi.getSettingKey(), fyi.getTag(),
                                    key, value, fyi.isEnabled()));
                    hasSettings = true;
                }
            }
            // A config with no non-null bounds is still sent as its bare key, so its enabled state
            // is saved too.
            if(!hasSettings){
                FYISubscriptionMessage.ConfigurationMessage message = new FYISubscriptionMessage.ConfigurationMessage(fyi.getSettingKey());
                message.setEnabled(fyi.isEnabled());
                configs.addConfiguration(message);
            }
        }
        engine.setConfigurationList(configs, callback);
        // Listeners get the list as soon as it is sent, without waiting for callback.
        this.notifyListenersLoaded(list);
    }

    public final void processNotificationUpdate(final FYINotification notification, final List<FyiSettingConf> list) {
        this.withEngine(engine->this.updateNotificationSetting(list, notification, engine));
    }

    public final void withEngine(Consumer<FYIEngine> consumer) {
        // The field is read once, so a destroy on another thread cannot null it partway through;
        // the consumer runs on the caller's thread.
        FYIEngine currentEngine = this.engine;
        if (isNull(currentEngine)) {
            MessageUtils.logError("FYIEngine is null, execution failed.");
            return;
        }
        consumer.accept(currentEngine);
    }

    public final void updateNotification(FYINotification updated, List<FyiSettingConf> configs) {
        boolean value = false;
        Object object = this.lock;
        // The first stored notification with the same id is updated in place. Listeners are told
        // outside the lock, and only if a match was found.
        synchronized (object) {
            FYINotification notification;
            for (int index = 0; index < this.notifications.size(); ++index) {
                notification = this.notifications.get(index);
                if (!CoreUtils.stringsEqual(notification.getId(), updated.getId())) continue;
                notification.update(updated);
                value = true;
                break;
            }
        }
        if (value) {
            this.notifyListenersNotification(updated, configs);
        }
    }

    public final void updateNotificationSetting(List<FyiSettingConf> list, FYINotification fyi, FYIEngine engine) {
        for(FyiSettingConf config:list) {
            // Only the first config whose key equals the notification's type is used. Its inverted
            // state is sent for that type alone, and ConfigUpdateCallback applies it locally after
            // success.
            if(CoreUtils.objectsEqual(config.getSettingKey(), fyi.getType())) {
                final boolean enabled = !config.isEnabled();
                FYISubscriptionMessage.ConfigurationListMessage command = FYISubscriptionMessage.ConfigurationListMessage.fromItems(enabled, fyi.getType());
                engine.setConfigurationList(command, new ConfigUpdateCallback(this, config, enabled, fyi, list));
                break;
            }
        }
    }

    public void loadSetting(String id) {
        // The result is only logged.
        this.loadConfig(id, new LoggingCallback(LOG));
    }

    public final void fetchSettings(String id, ResponseCallback callback, FYIEngine engine) {
        // The request's description and comment both get the normalized id, its ids get every
        // supported tool, and its active flag follows notifyEnabled.
        FYISubscriptionMessage.SubscriptionRequest request = new FYISubscriptionMessage.SubscriptionRequest(0);
        id = this.normalizeId(id);
        request.setDescription(id);
        request.setComment(id);
        List ids = request.getIds();
        ids.addAll(MobileTool.getSupportedTools());
        request.setActive(this.notifyEnabled);
        engine.startSubscription(request, callback);
    }

    public final void fetchSince(int limit, FYIEngine engine) {
        // Asks for limit more notifications after the last stored one; the cursor is null when the
        // list is empty.
        engine.getMoreNotifications(new FYISubscriptionMessage.SubscriptionRequest(limit, this.lastNotificationId()), new LoggingCallback(LOG));
    }

    public final void notifyListenerState(FyiCallback listener) {
        // The count sent is count plus the status listener's pending count.
        listener.onCountChanged(this.count + this.statusListener.getPendingCount());
        ArrayList<FYINotification> local = null;
        Object object = this.lock;
        synchronized (object) {
            // The list sent is the stored notifications followed by the status listener's filtered
            // extras. It is copied under the lock and delivered outside it.
            local = new ArrayList<>(this.notifications);
            local.addAll(this.statusListener.filterList(this.notifications));
        }
        listener.onListUpdated(local);
    }

    public final void notifyListenersLoaded(List<FyiSettingConf> configs) {
        for(FyiCallback listener:this.listeners) {
            listener.onListLoaded(configs);
        }
    }

    public final void notifyListenersUpdated(List<FYINotification> notifications) {
        for(FyiCallback listener:this.listeners) {
            listener.onListUpdated(notifications);
        }
    }

    public final void notifyListenersCount(int count) {
        for(FyiCallback listener:this.listeners) {
            // Each listener gets count plus the pending count, so a stored count of 5 with 2
            // pending reaches them as 7.
            listener.onCountChanged(count + this.statusListener.getPendingCount());
        }
    }

    public final void notifyListenersNotification(FYINotification notification, List<FyiSettingConf> configs) {
        for(FyiCallback listener:this.listeners) {
            listener.onNotification(notification, configs);
        }
    }

    public final void loadCount(int limit) {
        this.withEngine(engine-> this.fetchSince(limit, engine));
    }

    public final String lastNotificationId() {
        FYINotification notification = null;
        synchronized (this.lock) {
            // Returns null for an empty list, otherwise the id of the last appended notification.
            int n2 = this.notifications.size() - 1;
            if (n2 > -1) {
                notification = this.notifications.get(n2);
            }
        }
        return null != notification ? notification.getId() : null;
    }

    public final String normalizeId(String id) {
        // Empty or "-1" stays "-1", which SettingEnableCallback uses when disabling. An id that is
        // already a push URL is returned unchanged, and any other id is built into a push URI.
        if (CoreUtils.isEmpty(id) || "-1".equals(id)) {
            return "-1";
        }
        if (PushService2.isPushUrl(id)) {
            return id;
        }
        return PushService2.buildPushUri(id);
    }

    public static String findDisclaimer(DisclaimerMessage message, InternedIdentifier id) {
        List<DisclaimerItem> items = message.getItems();
        for (DisclaimerItem item : items) {
            // Returns the id of the first item whose disclaimer equals id; with no match it logs
            // and returns "".
            if (item.getDisclaimer().equals(id)) return item.getId();
        }
        MessageUtils.logError("Disclaimer message by requested type was not found");
        return "";
    }

    public static FyiSettingConf findConfig(List<FyiSettingConf> list, String id) {
        for (var message : list) {
            // Compares the setting key's name exactly; the first match wins and null means none.
            if (!message.getSettingKey().getName().equals(id)) continue;
            return message;
        }
        return null;
    }

    public static void removeUnmatchedConfigs(List<FyiSettingConf> list, List<FyiSettingConf> list2) {
        Iterator<FyiSettingConf> iterator = list.iterator();
        // Changes list in place: each entry whose key name has no match in list2 is logged and
        // removed through the iterator.
        while (iterator.hasNext()) {
            var key = iterator.next().getSettingKey();
            FyiSettingConf config = findConfig(list2, key.getName());
            if (null != config) continue;
            MessageUtils.logError("There is discrepancy between user and meta configs with type: " + key);
            iterator.remove();
        }
    }

    public static List<FyiSettingConf> convertConfigurations(List<FyiSettingConf> list) {
        // Returns a new list in the same order, each entry rebuilt by the factory from
        // AppContextFacade.getPortfolio; the input list is not changed.
        ArrayList<FyiSettingConf> configs = new ArrayList<>(list.size());
        FyiConfigFactory fyiConfigFactory = AppContextFacade.getPortfolio();
        for (FyiSettingConf fyiSettingConf : list) {
            configs.add(fyiConfigFactory.createFYIConfiguration(fyiSettingConf));
        }
        return configs;
    }

    public static BaseLogger getLogger() {
        return LOG;
    }

    // Accessors used by the callback classes of this package.
    public static FieldDecoder getSettingsListener(FYIManager manager) {
        return manager.settingsListener;
    }

    public static Object getLock(FYIManager manager) {
        return manager.lock;
    }

    public static int getLimit(FYIManager manager) {
        return manager.limit;
    }

    public static int getThreshold(FYIManager manager) {
        return manager.threshold;
    }

    public static List<FYINotification> getNotifications(FYIManager manager) {
        return manager.notifications;
    }

    public static void setActive(FYIManager manager, boolean active) {
        manager.active = active;
    }

    public static void setSettingsListener(FYIManager manager, FieldDecoder listener) {
        manager.settingsListener = listener;
    }

    public static void setCount(FYIManager manager, int count) {
        manager.count = count;
    }

    public static void runOnEngine(FYIManager manager, Consumer<FYIEngine> consumer) {
        manager.withEngine(consumer);
    }

    public static void setConfigs(FYIManager manager, List<FYINotification> list) {
        // Only notifies listeners with the given list; nothing is stored here.
        manager.notifyListenersUpdated(list);
    }

    public static void updateCount(FYIManager manager, int count) {
        manager.notifyListenersCount(count);
    }

    public static void handleNotification(FYIManager manager, FYINotification notification, List<FyiSettingConf> list) {
        // Flips the setting of the notification's type on the server; refreshNotification below
        // updates the stored notification instead.
        manager.processNotificationUpdate(notification, list);
    }

    public static void refreshNotification(FYIManager manager, FYINotification notification, List<FyiSettingConf> list) {
        manager.updateNotification(notification, list);
    }
}
