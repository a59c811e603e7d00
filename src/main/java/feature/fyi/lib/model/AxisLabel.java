package feature.fyi.lib.model;

import app.message.MessageField;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;

import fyi.config.FYIPropertyBounds;
import fyi.config.FYIPropertyType;
import fyi.config.FyiSettingConf;

import settings.SettingCallback;
import settings.SettingListener;

import org.json.JSONObject;

/**
 * One notification type's configuration, as the service lists it (user / meta configuration
 * items) and as the app sets it: the type (l), whether it is enabled (k / ENABLED) and enabled by
 * default, and an optional property with its bounds ("min|max|step").
 */
public class AxisLabel extends NotificationDetails {

    public static final MessageField[] configFields = {
            FYIFields.SUBSCRIPTION_KEY, FYIFields.SUBSCRIPTION_TYPE, FYIFields.SUBSCRIPTION_LABEL,
            FYIFields.SCHEDULE_KIND, FYIFields.SCHEDULE_VALUE, FYIFields.PRIORITY, FYIFields.SUBSCRIBED,
            FYIFields.MESSAGE_TEXT,
            FYIFields.l, FYIFields.k, FYIFields.ENABLED, FYIFields.DEFAULT_ENABLED,
            FYIFields.PROPERTY_TYPE, FYIFields.PROPERTY_BOUNDS,
    };

    private FyiSettingConf setting;
    private SettingListener settingListener;
    private SettingCallback callback;

    public AxisLabel(int version) {
        super(version);
    }

    public AxisLabel(int version, JSONObject data) {
        super(version, data);
    }

    /** A SET_CONFIGURATION request for the setting's type and enabled state. */
    public AxisLabel(int version, FyiSettingConf setting, SettingListener settingListener, SettingCallback callback,
                     IJSONMessage.EncodeTypeValue encoding) {
        super(version);
        this.setting = setting;
        this.settingListener = settingListener;
        this.callback = callback;
        if (setting != null && setting.getType() != null) {
            putString(FYIFields.l, setting.getType().getId());
            putBoolean(FYIFields.ENABLED, setting.isEnabled());
        }
        encoding.encode(this, FYIFields.q, FYIMessageSubtype.FYIMessageSubtypeEnum.SET_CONFIGURATION);
    }

    @Override
    public MessageField[] getFields() {
        return configFields;
    }

    public boolean has(MessageField field) {
        return hasValue(field);
    }

    /** The notification type configured. */
    public InternedIdentifier getConfigType() {
        String id = FYIFields.l.get(this);
        if (id == null) {
            id = FYIFields.SUBSCRIPTION_KEY.get(this);
        }
        return id != null ? InternedIdentifier.lookup(id) : null;
    }

    public boolean isEnabled() {
        Boolean enabled = FYIFields.ENABLED.get(this);
        if (enabled == null) {
            enabled = FYIFields.k.get(this);
        }
        return Boolean.TRUE.equals(enabled);
    }

    public boolean isDefaultEnabled() {
        return Boolean.TRUE.equals(FYIFields.DEFAULT_ENABLED.get(this));
    }

    public FYIPropertyType getPropertyType() {
        String code = FYIFields.PROPERTY_TYPE.get(this);
        return code != null ? FYIPropertyType.getOrCreate(code, code) : null;
    }

    public FYIPropertyBounds getPropertyBounds() {
        String bounds = FYIFields.PROPERTY_BOUNDS.get(this);
        return bounds != null ? FYIPropertyBounds.parse(bounds) : null;
    }

    public FyiSettingConf getSetting() {
        return setting;
    }

    public SettingListener getSettingListener() {
        return settingListener;
    }

    public SettingCallback getCallback() {
        return callback;
    }
}
