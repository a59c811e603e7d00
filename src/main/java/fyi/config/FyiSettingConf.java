package fyi.config;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.model.FYISubscriptionMessage;
import feature.fyi.lib.model.InternedIdentifier;

import java.util.Collections;
import java.util.Map;

/**
 * extended {@link FYIConfigurationDescriptor FYIConfigurationDescriptor} with "enabled" property
 *
 */
public class FyiSettingConf extends FYIConfigurationDescriptor {
    /**
     * Shared null object: setters do nothing, getters return false, null or an empty map, and
     * applyUpdate reports success without changing anything.
     */
    public static final FyiSettingConf NULL_CONFIGURATION = new FyiSettingConf(InternedIdentifier.EMPTY, false) {
        @Override
        public void putAllBounds(Map map) {

        }

        @Override
        public Map getPropertyBounds() {
            // The returned empty map is immutable, so any code that puts into it, as applyUpdate
            // does on a real instance, would throw.
            return Collections.emptyMap();
        }

        @Override
        public void setDefaultEnabled(boolean enabled) {

        }

        @Override
        public boolean isDefaultEnabled() {
            return false;
        }

        @Override
        public void setEnabled(boolean enabled) {

        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean isMta() {
            return false;
        }

        @Override
        public String getSso() {
            return null;
        }

        @Override
        public boolean applyUpdate(final FYISubscriptionMessage.ConfigurationMessage configurationMessage) {
            return true;
        }

        @Override
        public String toString() {
            return "FYIConfigurationDescriptor NULL";
        }
    };

    public final boolean mta;
    public final String sso;

    public boolean enabled;
    public boolean defaultEnabled;
    public boolean canDisable;
    /** Whether the user may dismiss notifications of this type, and whether they were read. */
    public boolean dismissible;
    public boolean read;
    /** The delivery configurations of this type by schedule. */
    public final Map configs = new java.util.LinkedHashMap();
    /** Extra text kept with the setting (copied along by the configuration factory). */
    public String extraData;

    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isRead() {
        return read;
    }

    public Map getConfigs() {
        return configs;
    }

    /**
     * @param type              FYIConfiguration type
     * @param defaultEnabled	is from login profiles
     */
    public FyiSettingConf(final InternedIdentifier type, final boolean defaultEnabled) {
        // Defaults to mta false and a null sso.
        this(type, defaultEnabled,false, null);
    }

    /**
     * @param type              FYIConfiguration type
     * @param defaultEnabled	is from login profiles
     * @param mta  		        multi tick configuration mandatory
     * @param sso  		        single signout
     */
    public FyiSettingConf(final InternedIdentifier type, final boolean defaultEnabled, final boolean mta, final String sso) {
        super(type);
        this.defaultEnabled = defaultEnabled;
        this.mta = mta;
        this.sso = sso;
    }

    /**
     * @param descriptor   		    descriptor (just for cloning)
     * @param defaultEnabled	    defaultEnabled from configuration profilefilter
     * @param mta  		            multi tick configuration mandatory
     * @param sso  		            single signout
     */
    public FyiSettingConf(final FYIConfigurationDescriptor descriptor, final boolean defaultEnabled, final boolean mta, final String sso) {
        this(descriptor.getType(), defaultEnabled, mta, sso);
        // Bounds are copied entry by entry into this object's own map; the bounds values
        // themselves are shared with the source descriptor.
        putAllBounds(descriptor.getPropertyBounds());
    }

    public void setCanDisable(boolean canDisable) {
        this.canDisable = canDisable;
    }

    public boolean isCanDisable() {
        return canDisable;
    }

    @Override
    public FyiSettingConf clone() {
        // super.clone deep-copies the bounds, and the constructor then copies them into the new
        // object, so the clone does not share the map with this one.
        final FYIConfigurationDescriptor descriptor = super.clone();
        final FyiSettingConf fyiConfig = new FyiSettingConf(descriptor, defaultEnabled, mta, this.sso);
        fyiConfig.setEnabled(enabled);
        fyiConfig.setCanDisable(canDisable);
        fyiConfig.setDismissible(dismissible);
        fyiConfig.setRead(read);
        fyiConfig.configs.putAll(configs);
        fyiConfig.setExtraData(extraData);
        return fyiConfig;
    }

    public void setDefaultEnabled(boolean enabled) {
        this.defaultEnabled = enabled;
    }

    public boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMta() {
        return mta;
    }

    public String getSso() {
        return sso;
    }

    public boolean applyUpdate(FYISubscriptionMessage.ConfigurationMessage fyiUpdate) {
        // Rejects null updates and updates for another type; only fields present in the message
        // are applied, the rest keep their current values.
        if (fyiUpdate == null || !getType().equals(fyiUpdate.getConfigType())) {
            return false;
        }
        if (fyiUpdate.has(FYIFields.ENABLED)) {
            enabled = fyiUpdate.isEnabled();
        }
        if (fyiUpdate.has(FYIFields.DEFAULT_ENABLED)) {
            defaultEnabled = fyiUpdate.isDefaultEnabled();
        }
        if (fyiUpdate.has(FYIFields.PROPERTY_TYPE) && fyiUpdate.has(FYIFields.PROPERTY_BOUNDS)) {
            // merge bounds if same fyi type already has bounds: keep the existing step
            final FYIPropertyBounds otherBounds = (FYIPropertyBounds) getPropertyBounds().get(fyiUpdate.getPropertyType());
            // Min and max always come from the update, while an existing step is kept; for
            // example, an old step of 5 with new bounds 10|50|1 gives 10|50|5.
            final FYIPropertyBounds bounds = otherBounds == null
                    ? fyiUpdate.getPropertyBounds()
                    : new FYIPropertyBounds(fyiUpdate.getPropertyBounds().getMin(),
                    fyiUpdate.getPropertyBounds().getMax(),
                    otherBounds.getStep());

            getPropertyBounds().put(fyiUpdate.getPropertyType(), bounds);
        }
        return true;
    }

    /** The notification type this setting is for (its key in the settings lists). */
    public InternedIdentifier getKey() {
        return getType();
    }

    public InternedIdentifier getSettingKey() {
        return getType();
    }

    /**
     * The user's configuration as the app sets it, onto this cached one (FYIEngine.updateConfigurationCache, "so it
     * already reflects the change"): its enabled flag is also the state the settings read back (isDefaultEnabled, which
     * the engine loads from the server's user configuration).
     */
    public boolean applyConfig(FYISubscriptionMessage.ConfigurationMessage configurationMessage) {
        boolean applied = applyUpdate(configurationMessage);
        if (applied && configurationMessage.has(FYIFields.ENABLED)) setDefaultEnabled(isEnabled());
        return applied;
    }

    /** Whether the user has the notification type on. */
    public boolean isSelected() {
        return isEnabled();
    }

    public void setSelected(boolean selected) {
        setEnabled(selected);
    }

    /** Whether the user may turn it off. */
    public boolean isChangeable() {
        return isCanDisable();
    }

    public boolean isInitialSelected() {
        return isDefaultEnabled();
    }

    public boolean isAlwaysShown() {
        return isMta();
    }

    public String getNotificationDs() {
        return getSso();
    }

    @SuppressWarnings("unchecked")
    public Map<FYIPropertyType, FYIPropertyBounds> getProperties() {
        return getPropertyBounds();
    }

    /** The property values of the setting (type -> bounds), as saved to the server. */
    public Map<FYIPropertyType, FYIPropertyBounds> getValues() {
        return getProperties();
    }

    /** The default-enabled flag, the flag a ConfigurationMessage carries for the setting. */
    public boolean getTag() {
        return isDefaultEnabled();
    }

    /** The notification type, the name the settings bundles keep it under. */
    public InternedIdentifier getName() {
        return getType();
    }

    public Boolean getEnabled() {
        return isEnabled();
    }

    /** The user can choose unless the notification still waits for its acknowledgement. */
    public boolean isChoiceEnabled() {
        return !isDismissible() || isRead();
    }

    /** Whether no disclaimer of the type waits: the choice is enabled (FyiSubscription expands a row without it). */
    public boolean isAccepted() {
        return isChoiceEnabled();
    }

    public void setAccepted(boolean accepted) {
        setRead(accepted);
    }

    /**
     * The setting's web page ("page|service ids", the sso the engine reads from the server's message text), for a type
     * that is set there: the settings screen opens it for the row instead of a switch (FyiSettingsAdapter.onRowAction).
     */
    public String getLabel() {
        return getSso();
    }

    /** A mandatory (multi tick) configuration, which the user cannot leave off. */
    public boolean isRequired() {
        return isMta();
    }

    /** The property ranges (type -> bounds) of the setting. */
    public Map<FYIPropertyType, FYIPropertyBounds> getRanges() {
        return getProperties();
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    @Override
    public String toString() {
        return "FYIConfiguration [enabled=" + isEnabled() +
                ", canDisable=" + isCanDisable() +
                ", mta=" + isMta() +
                ", sso=" + getSso() +
                ", descriptor=[" + super.toString() + "] ]";
    }
}
