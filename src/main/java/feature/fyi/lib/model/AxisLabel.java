package feature.fyi.lib.model;

import app.message.MessageField;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;

import fyi.config.FYIPropertyBounds;
import fyi.config.FYIPropertyType;
import fyi.config.FyiSettingConf;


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
            FYIFields.MESSAGE_TEXT, FYIFields.MORE_AVAILABLE,
            FYIFields.l, FYIFields.k, FYIFields.ENABLED, FYIFields.DEFAULT_ENABLED,
            FYIFields.PROPERTY_TYPE, FYIFields.PROPERTY_BOUNDS,
    };

    private FyiSettingConf setting;
    private FYIPropertyType propertyType;
    private FYIPropertyBounds propertyBounds;

    public AxisLabel(int version) {
        super(version);
    }

    public AxisLabel(int version, JSONObject data) {
        super(version, data);
    }

    /**
     * A SET_CONFIGURATION request for the setting's type and enabled state, and the value of one of
     * its properties when given (PROPERTY_TYPE code, PROPERTY_BOUNDS encoded as they are parsed).
     */
    public AxisLabel(int version, FyiSettingConf setting, FYIPropertyType propertyType, FYIPropertyBounds propertyBounds,
                     IJSONMessage.EncodeTypeValue encoding) {
        super(version);
        this.setting = setting;
        this.propertyType = propertyType;
        this.propertyBounds = propertyBounds;
        if (setting != null && setting.getType() != null) {
            putString(FYIFields.l, setting.getType().getId());
            putBoolean(FYIFields.ENABLED, setting.isEnabled());
        }
        if (propertyType != null && propertyBounds != null) {
            putString(FYIFields.PROPERTY_TYPE, propertyType.getCode());
            putString(FYIFields.PROPERTY_BOUNDS, propertyBounds.getEncoded());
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

    /** The property sent with the request (null for a parsed message: see getPropertyType). */
    public FYIPropertyType getSentPropertyType() {
        return propertyType;
    }

    public FYIPropertyBounds getSentPropertyBounds() {
        return propertyBounds;
    }
}
