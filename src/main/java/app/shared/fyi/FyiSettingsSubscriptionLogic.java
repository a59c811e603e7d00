/*
 * Loads, shows and saves the user's FYI notification settings for a screen held by an
 * ActivityStateHost. subscribe starts the active progress state, listens for push availability and
 * asks FYIManager for all configs. allListener filters those configs, then requests the active
 * ones. activeListener passes both lists to FYIManager.removeUnmatchedConfigs in each direction,
 * and applyConfigs then builds a FyiConfigurationData on the UI thread and hands it to the bound
 * settings screen. The screen edits section and property objects and sets change flags;
 * saveFyiConfig sends the rebuilt list and the push state, and each callback clears the save
 * progress state.
 */
package app.shared.fyi;

import app.activity.base.ActivityHost;

import app.fyi.FYIManager;

import fyiconfig.ActiveConfigListener;
import fyiconfig.AllConfigListener;
import fyi.config.FyiSettingConf;
import fyi.config.FYIPropertyType;
import fyi.config.FYIPropertyBounds;

import feature.fyi.lib.model.InternedIdentifier;

import app.intro.LockedIntroDescriptor;

import app.shared.activity.base.ActivityStateHost;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;

import callback.ManagerCallback;

import control.AllowedFeatures;
import control.Control;

import gcm.GcmAvailabilityListener;
import gcm.GcmRegistration;

import sab.gt.shared.gcm.GcmAvailability;

import shared.app.BaseClient;
import shared.app.WorkerThreadManager;

import text.CoreUtils;

import utils.FeaturesHelper;
import utils.MessageUtils;
import utils.StringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FyiSettingsSubscriptionLogic
{
    /**
     * Supplies the host activity, UI-thread posting, the active check and state clearing for every
     * listener here.
     */
    public final ActivityStateHost owner;
    /**
     * Started in subscribe and cleared once configs are applied or on unsubscribe.
     */
    public final ActivityStateHost.ProgressLinkState activeSubscription;
    /**
     * Started for each save request and cleared by that request's callback or by unsubscribe.
     */
    public final ActivityStateHost.ProgressLinkState saveSubscription;

    /**
     * Set by allListener after filtering; it is read later by activeListener and applyConfigs.
     */
    public List allConfigs;
    /**
     * Stays null until the first applyConfigs runnable sets it, and serves as the marker that
     * configs were already delivered.
     */
    public List activeConfigs;
    /**
     * Created once, then reused through init on later loads; saveFyiConfig does nothing while it
     * is null.
     */
    public FyiConfigurationData configData;

    /**
     * Maps a config key to a feature name checked with LockedIntroDescriptor.isFeatureEnabled;
     * filterConfigs moves the keys whose feature is enabled to the front.
     */
    public static final Map<String,String> tradePushSettingKeys = MapUtil.singletonMap(
            "TP", "TRADE_PUSH_SETTING");

    public FyiSettingsSubscriptionLogic(ActivityStateHost owner)
    {
        this.owner = owner;
        // The progress states are inner objects of the owner, so they are created through
        // owner.new.
        activeSubscription = owner.new ProgressLinkState();
        saveSubscription = owner.new ProgressLinkState();
    }

    /** The bound settings screen, or null while none is bound. */
    public FyiFragmentCallbacks getSettingsScreen() {
        // Null when the host is missing or is not a FyiFragmentCallbacks.
        ActivityHost host = owner.getHost();
        return host instanceof FyiFragmentCallbacks ? (FyiFragmentCallbacks) host :  null;
    }

    /**
     * fetchActiveConfigs is only called from allListener, so allConfigs is already assigned when
     * this runs.
     */
    public final ActiveConfigListener activeListener = new ActiveConfigListener()
    {
        @Override
        public void onLoaded(int transactionId, List configItemActive) {
            MessageUtils.logInfo("FyiSettingsSubscriptionLogic.gotActiveConfiguration()");
            // Pruned in both directions so the all-config and active lists are compared by key
            // before FyiConfigurationData pairs them.
            FYIManager.removeUnmatchedConfigs(allConfigs, configItemActive);
            FYIManager.removeUnmatchedConfigs(configItemActive, allConfigs);
            applyConfigs(configItemActive);
        }
        @Override
        public void onError(String error) {
            MessageUtils.logError(error);
        }
        @Override
        public void onComplete(int transactionId) {
        }
    };

    public final AllConfigListener allListener = new AllConfigListener()
    {
        @Override
        public void onLoaded(int transactionId, List configItems) {
            MessageUtils.logInfo("FyiSettingsSubscriptionLogic.gotAllConfiguration()");
            allConfigs = filterConfigs(configItems);

            FYIManager fyiManager = BaseClient.getInstance().getFyiManager();
            // Without an FYIManager the active configs are never fetched, and activeSubscription
            // stays started until unsubscribe.
            if (fyiManager != null) {
                fyiManager.fetchActiveConfigs(activeListener);
            }
        }
        @Override
        public void onError(String error) {
            MessageUtils.logError(error);
        }

        @Override
        public void onComplete(int transactionId) {
        }
    };

    /**
     * Forwards push availability changes to the settings screen
     */
    public final GcmAvailabilityListener gcmListener = new GcmAvailabilityListener()
    {
        @Override
        public void onAvailability(final GcmAvailability availability) {
            // The screen and the active flag are checked on the calling thread before the update
            // is posted to the UI thread.
            final FyiFragmentCallbacks host = getSettingsScreen();
            if (host != null && owner.isActive()) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        host.gcmAvailabilityUpdated(availability);
                    }
                });
            }
        }
    };

    /**
     * Only the first call delivers data; once activeConfigs is set, any later call just clears
     * activeSubscription.
     */
    public void applyConfigs(final List configs)
    {
        if (activeConfigs == null) {
            /**
             * All configurations should have been already loaded!
             */
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Active configs go through the same filter as allConfigs, so both lists
                        // follow the same rule for the "TP" key.
                        activeConfigs = filterConfigs(configs);
                        FyiFragmentCallbacks host = getSettingsScreen();
                        // If no screen is bound or the owner is inactive, activeConfigs is still
                        // set, so later calls will not deliver the data.
                        if (host != null && owner.isActive()) {
                            if (configData == null) {
                                configData = new FyiConfigurationData(allConfigs, activeConfigs);
                            } else {
                                // init keeps sections already in sectionMap and only adds keys
                                // that are not mapped yet.
                                configData.init(allConfigs, activeConfigs);
                            }
                            host.onFyiSettings(configData);
                        }
                    } catch (Exception e) {
                        MessageUtils.logException(e);
                    } finally {
                        // Runs in finally so the progress state is cleared even when building the
                        // data throws.
                        unsubscribeFrom(activeSubscription);
                    }
                }
            });
        } else {
            unsubscribeFrom(activeSubscription);
        }
    }

    /**
     * Behaviour in case of error(s) is unspecified - just log error to the application log and continue as is...
     */
    public void saveFyiConfig()
    {
        MessageUtils.logInfo("FYIConfigurationData.saveFyiConfig()");
        if (configData == null) {
            return;
        }
        // This runs before the change checks, so the "TRADE_PUSH_SETTING" intro is marked shown
        // whenever a "TP" item is listed, even if nothing changed.
        if (FeaturesHelper.getInstance().isTradePushEnabled()) {
            FyiConfigurationData.getConfigList(configData).stream()
                    .filter(FyiSettingsSubscriptionLogic::isTradePush)
                    .findFirst()
                    .ifPresent(FyiSettingsSubscriptionLogic::disableTradePush);
        }
        if (!configData.isChanged() && !configData.isPushChanged()) {
            return;
        }
        // The config save runs on a worker thread; the list is built inside saveConfigsAsync, so
        // it reflects configData as it is when the worker runs.
        if (configData.isChanged()) {
            MessageUtils.logInfo(" data was changed by user. start save...");
            saveSubscription.start();

            WorkerThreadManager.Worker worker = WorkerThreadManager.getWorker();
            if (worker != null) {
                worker.post(() -> saveConfigsAsync());
            } else {
                MessageUtils.logWarning("FYIConfigurationData.saveFyiConfig() AWorker.instance() is null!");
            }
        }
        // Both saves may start in one call and share saveSubscription, so whichever request
        // finishes first clears it.
        if(configData.isPushChanged()) {
            MessageUtils.logInfo(" push notifications status was changed by user. start save...");
            PersistentSettingsApi userPersistentStorage = UserPersistentStorage.getInstance();
            if (userPersistentStorage != null) {
                saveSubscription.start();

                // The new push state and registration ID are read back from storage, so the screen
                // must store them before calling save.
                boolean enabled = userPersistentStorage.isPushNotificationsEnabled();
                String gcmId = userPersistentStorage.getGcmRegistrationId();
                FYIManager fyiManager = BaseClient.getInstance().getFyiManager();
                if (fyiManager != null) {
                    fyiManager.requestSettingState(gcmId, enabled, new ManagerCallback() {
                        @Override
                        public void onDone(int transactionId) {
                            unsubscribeFrom(saveSubscription);
                        }
                        // An error from the push-state request is logged and clears the save
                        // progress state.
                        @Override
                        public void onError(String error) {
                            MessageUtils.logError(error);
                            unsubscribeFrom(saveSubscription);
                        }
                    });
                }
            } else {
                MessageUtils.logError("Push notifications settings were not changed. UserPersistentStorage.getInstance()=null");
            }
        }
    }

    /**
     * Must run after configData exists, because it is dereferenced without a null check.
     */
    public final void saveConfigsAsync()
    {
        MessageUtils.logInfo("FYIConfigurationData.saveFyiConfig().run()");
        saveConfigsRemote(configData.buildActiveList(), new ManagerCallback() {
            @Override
            public void onDone(int transactionId) {
                unsubscribeFrom(saveSubscription);
            }
            @Override
            public void onError(String error) {
                MessageUtils.logError(error);
                unsubscribeFrom(saveSubscription);
            }
        });
    }

    /**
     * With no FYIManager the listener is never called.
     */
    public static void saveConfigsRemote(List configItems, ManagerCallback listener)
    {
        FYIManager fyiManager = BaseClient.getInstance().getFyiManager();
        if (fyiManager != null) {
            fyiManager.updateConfigs(configItems, listener);
        }
    }

    /**
     * The progress state starts before any request, so a fast callback cannot clear a state that
     * has not started yet.
     */
    public void subscribe()
    {
        MessageUtils.logInfo("FyiSettingsSubscriptionLogic.subscribe()");
        activeSubscription.start();
        GcmRegistration.addListener(gcmListener);

        FYIManager fyiManager = BaseClient.getInstance().getFyiManager();
        if (fyiManager != null) {
            fyiManager.fetchAllConfigs(allListener);
        }
    }

    public void runOnUi(Runnable runnable) {
        owner.runOnUi(runnable);
    }

    public void unsubscribe()
    {
        MessageUtils.logInfo("FyiSettingsSubscriptionLogic.unsubscribe()");
        GcmRegistration.removeListener(gcmListener);
        unsubscribeFrom(activeSubscription);
        unsubscribeFrom(saveSubscription);
    }

    /**
     * All progress states are cleared through the owner, which also notifies the owner of the
     * change.
     */
    public void unsubscribeFrom(ActivityStateHost.AbstractState subscription) {
        owner.clearStateAndNotify(subscription);
    }

    /**
     * Keeps every item when AllowedFeatures.inAppTradePushPaperSetting allows it for a store that
     * is not read-only; otherwise drops the "TP" item. When some keys in tradePushSettingKeys have
     * their feature enabled, a sort moves them to the front. Because sorting is stable, the other
     * items keep their order: [A, TP, B] with the feature enabled becomes [TP, A, B].
     */
    public final List filterConfigs(List configItems) {
        boolean readOnly = Control.getInstance().getSubscriptionStore().isReadOnly();
        Predicate<FyiSettingConf> configItemPredicate = x -> isNotTradePush(x);
        Stream<FyiSettingConf> stream = AllowedFeatures.inAppTradePushPaperSetting.evaluate(!readOnly) ?
                configItems.stream() : configItems.stream().filter(configItemPredicate);

        List tradePushKeys = tradePushSettingKeys.entrySet().stream()
                .filter(entry -> isValidSettingKey(entry))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // With no enabled keys the list is returned unsorted.
        return tradePushKeys.isEmpty() ? stream.collect(Collectors.toList()) :
                stream.sorted((x, y) -> compareByTradePush(tradePushKeys, x, y))
                        .collect(Collectors.toList());
    }

    public FyiConfigurationData getConfigData() {
        return configData;
    }

    private static boolean isValidSettingKey(Map.Entry<String, String> entry) {
        return LockedIntroDescriptor.isFeatureEnabled(entry.getValue());
    }

    /**
     * Returns 0 when both items are listed keys or neither is, so only listed keys move forward.
     */
    private static int compareByTradePush(List tradePushKeys, FyiSettingConf x, FyiSettingConf y) {
        boolean contains = tradePushKeys.contains(x.getKey().getValue());
        boolean contains2 = tradePushKeys.contains(y.getKey().getValue());
        if ((contains && contains2) || (!contains && !contains2)) {
            return 0;
        }
        return contains ? -1 : 1;
    }

    /**
     * Both "TP" checks treat a null key value as not "TP".
     */
    private static boolean isNotTradePush(FyiSettingConf x) {
        return !CoreUtils.stringsEqual(x.getKey().getValue(), "TP");
    }

    private static boolean isTradePush(FyiSettingConf configItem) {
        return "TP".equals(configItem.getKey().getValue());
    }

    /**
     * The item is not used; the method only marks the "TRADE_PUSH_SETTING" intro as shown.
     */
    private static void disableTradePush(FyiSettingConf configItem) {
        BaseClient.getInstance().getIntroManager().markShown("TRADE_PUSH_SETTING");
    }


    /**
     * Holds the displayed config list and one section per config key, plus flags the screen sets
     * through markChanged and markPushChanged for saveFyiConfig to read.
     */
    public static class FyiConfigurationData
    {
        public List list;
        /**
         * Keyed by config key value; keys that have no active config get no entry, even though
         * they stay in list.
         */
        public final Map<String, FyiSectionData> sectionMap = new HashMap();
        public boolean changed;
        public boolean pushChanged;

        public FyiConfigurationData(List allConfigs, List activeConfigs)
        {
            init(allConfigs, activeConfigs);
        }

        /**
         * Unchecked cast; list is assumed to hold only FyiSettingConf items.
         */
        @SuppressWarnings("unchecked")
        public static List<FyiSettingConf> getConfigList(FyiConfigurationData fyiConfigurationData) {
            return (List<FyiSettingConf>) fyiConfigurationData.list;
        }

        /**
         * Clears both change flags, replaces list, and adds a section for each key not yet mapped;
         * with duplicate keys in allConfigs only the first gets a section.
         */
        public void init(List allConfigs, List activeConfigs)
        {
            MessageUtils.logInfo("FYIConfigurationData.init()");
            this.changed = false;
            this.pushChanged = false;
            this.list = allConfigs;
            for (Object item : allConfigs) {
                FyiSettingConf config = (FyiSettingConf) item;
                String typeCode = config.getKey().getValue();
                if (!sectionMap.containsKey(typeCode)) {
                    FyiSettingConf activeConfig = FYIManager.findConfig(activeConfigs, typeCode);
                    if (activeConfig != null) {
                        FyiSectionData fyiSectionData = new FyiSectionData(config, activeConfig);
                        sectionMap.put(typeCode, fyiSectionData);
                    } else {
                        // A key skipped here is also left out of buildActiveList, so a save does
                        // not send it.
                        MessageUtils.logWarning("FYIConfigurationData.init() FYIManager.getConfigByTypeCode() for " + typeCode + " is null!");
                    }
                }
            }
        }

        public List getList() {
            return list;
        }

        public FyiSectionData getSection(String typeCode) {
            return sectionMap.get(typeCode);
        }

        /**
         * One config per section, in HashMap order, so the order does not follow list.
         */
        public List buildActiveList()
        {
            MessageUtils.logInfo("FyiSettingsSubscriptionLogic.FYIConfigurationData.buildActiveList()");
            List list = new ArrayList();
            Collection<FyiSectionData> items = sectionMap.values();
            for (FyiSectionData section : items) {
                list.add(section.buildConfiguration());
            }
            return list;
        }

        public void markChanged() {
            changed = true;
        }

        public boolean isChanged() {
            return changed;
        }

        public boolean isPushChanged() {
            return pushChanged;
        }

        public void markPushChanged() {
            pushChanged = true;
        }
    }

    /**
     * Pairs a config from the full list, which gives the property bounds and steps, with its
     * active config, which gives the label, flags and current values.
     */
    public static class FyiSectionData
    {
        public final InternedIdentifier type;
        public final boolean defaultAccepted;
        public final Map<String, FyiPropertyData> properties = new HashMap<>();
        public boolean on;
        public final boolean enabled;
        public final String label;

        public FyiSectionData(final FyiSettingConf config, FyiSettingConf activeConfig)
        {
            type = config.getKey();
            defaultAccepted = activeConfig.isAccepted();
            label = activeConfig.getLabel();
            // A section is editable if it has a label or is required. A section that is not
            // editable is forced on; for example, an empty label and not required gives enabled
            // false and on true. Otherwise on follows isDefaultEnabled.
            enabled = !CoreUtils.isEmpty(label) || activeConfig.isRequired();
            on = !enabled || activeConfig.isDefaultEnabled();

            Collection<Map.Entry<FYIPropertyType, FYIPropertyBounds>> configs = config.getRanges().entrySet();
            for (Map.Entry<FYIPropertyType, FYIPropertyBounds> entry : configs) {
                FYIPropertyType key = entry.getKey();
                FYIPropertyBounds bounds = entry.getValue();

                String typeCode = key.getCode();
                // When a property code repeats, only the first range is kept.
                if (properties.containsKey(typeCode)) {
                    continue;
                }
                String encoded = bounds.getEncoded();
                // Ranges are expected as "min|max|step"; with fewer than three pieces the property
                // is logged and skipped, and a parse failure skips it too.
                List pieces = StringHelper.splitToList(encoded, "|");
                if (pieces.size() >= 3) {
                    String minStr = (String) pieces.get(0);
                    String maxStr = (String) pieces.get(1);
                    String stepStr = (String) pieces.get(2);
                    float min;
                    float max;
                    float step;
                    try {
                        min = Float.parseFloat(minStr);
                        max = Float.parseFloat(maxStr);
                        step = Float.parseFloat(stepStr);
                    } catch (NumberFormatException e) {
                        MessageUtils.logError("min|max|step parse error for input: " + encoded);
                        continue;
                    }
                    // Decimals counts the digits after the point in the step text: "0|100|0.25"
                    // gives step 0.25 and decimals 2, and "1|10|1" gives 0.
                    int decimals = 0;
                    int index = stepStr.indexOf('.');
                    if (index != -1) {
                        decimals = stepStr.length() - index - 1;
                    }
                    // 'current' values come from the range of the same <type> code in the active configuration
                    float currentMin = 0;
                    float currentMax = 0;
                    // A missing active range leaves both current values at 0. If min parses but
                    // max fails, currentMin keeps the parsed value and currentMax stays 0.
                    FYIPropertyBounds current = findConfig(activeConfig, typeCode);
                    if (current != null) {
                        encoded = current.getEncoded();
                        pieces = StringHelper.splitToList(encoded, "|");
                        if (pieces.size() >= 2) {
                            minStr = (String) pieces.get(0);
                            maxStr = (String) pieces.get(1);
                            try {
                                currentMin = Float.parseFloat(minStr);
                                currentMax = Float.parseFloat(maxStr);
                            } catch (NumberFormatException e) {
                                MessageUtils.logError("min|max parse error for input: " + encoded);
                            }
                        }
                    }
                    FyiPropertyData propertyData =
                        new FyiPropertyData(key, min, max, step, decimals, currentMin, currentMax);
                    properties.put(typeCode, propertyData);
                } else {
                    MessageUtils.logError("invalid format of FYIPropertyBounds.encode(), expected min|max|step: " + encoded);
                }
            }
        }

        /**
         * Finds the range of the given property type in a configuration item.
         *
         * @param config         configuration item to search
         * @param propertyTypeFilter type of property to find in a given configuration item
         *
         * @return null if no range found, otherwise the matching FYIPropertyBounds
         */
        public static FYIPropertyBounds findConfig(FyiSettingConf config, final String propertyTypeFilter)
        {
            // Returns the first range whose property code equals the filter.
            Collection<Map.Entry<FYIPropertyType, FYIPropertyBounds>> configs = config.getRanges().entrySet();
            for (Map.Entry<FYIPropertyType, FYIPropertyBounds> entry : configs) {
                FYIPropertyType key = entry.getKey();
                String typeCode = key.getCode();
                if (!typeCode.equals(propertyTypeFilter)) {
                    continue;
                }
                return entry.getValue();
            }
            return null;
        }

        /**
         * Builds a new config for saving with the section's type, its accepted flag, on as the
         * enabled state, and each property's current min and max; bounds and steps are not sent.
         */
        public FyiSettingConf buildConfiguration()
        {
            MessageUtils.logInfo(" FyiSettingsSubscriptionLogic.FyiSectionData.buildActiveConfiguration(type.code=" + type.getValue() + ") m_isOn=" + on);
            FyiSettingConf clone = new FyiSettingConf(type, defaultAccepted);
            clone.setEnabled(on);
            Map<FYIPropertyType, FYIPropertyBounds> ranges = clone.getRanges();
            Collection<FyiPropertyData> propertyDataCollection = properties.values();
            for (FyiPropertyData propertyData : propertyDataCollection) {
                ranges.put(propertyData.getKey(), propertyData.buildConfiguration());
            }
            return clone;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getName() {
            return label;
        }

        public FyiPropertyData getProperty(String typeCode) {
            return properties.get(typeCode);
        }

        public boolean isOn() {
            return on;
        }

        public void setOn(boolean on) {
            this.on = on;
        }

        /**
         * True only for the "TP" key, and only when both the trade push feature and the
         * "TRADE_PUSH_SETTING" intro feature are enabled.
         */
        public boolean isTradePushSetting() {
            switch (type.getValue()) {
                case "TP":
                    return FeaturesHelper.getInstance().isTradePushEnabled()
                            && LockedIntroDescriptor.isFeatureEnabled("TRADE_PUSH_SETTING");
            }
            return false;
        }
    }

    /**
     * Bounds, step and decimals are fixed from the full config; only currentMin and currentMax
     * change as the screen edits them.
     */
    public static class FyiPropertyData
    {
        public final FYIPropertyType key;
        public final float minBound;
        public final float maxBound;
        public final float step;
        public final int decimals;
        public float currentMin;
        public float currentMax;

        public FyiPropertyData(FYIPropertyType key, float minBound, float maxBound, float step, int decimals, float currentMin, float currentMax)
        {
            this.key = key;
            this.minBound = minBound;
            this.maxBound = maxBound;
            this.step = step;
            this.decimals = decimals;
            this.currentMin = currentMin;
            this.currentMax = currentMax;
        }

        public float getMinBound() {
            return minBound;
        }

        public float getMaxBound() {
            return maxBound;
        }

        public float getStep() {
            return step;
        }

        public int getDecimals() {
            return decimals;
        }

        public float getCurrentMin() {
            return currentMin;
        }

        public void setCurrentMin(float currentMin) {
            this.currentMin = currentMin;
        }

        public float getCurrentMax() {
            return currentMax;
        }

        public void setCurrentMax(float currentMax) {
            this.currentMax = currentMax;
        }

        /**
         * Only the current values are encoded; minBound, maxBound and step are not sent.
         */
        public FYIPropertyBounds buildConfiguration()
        {
            MessageUtils.logInfo("  FyiSettingsSubscriptionLogic.FYIPropertyData.buildActiveConfiguration(type.code=" + key.getCode() + ") min=" + currentMin + "; max=" + currentMax);
            return new FYIPropertyBounds(currentMin, currentMax);
        }

        public FYIPropertyType getKey() {
            return key;
        }
    }
}
