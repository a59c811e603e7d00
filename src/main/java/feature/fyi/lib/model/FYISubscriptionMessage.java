/*
 * Builds the outgoing FYI subscription messages. Each nested class fixes tag 1 and a subtype,
 * which the shared constructor writes under q before the subclass adds its own fields.
 * SubscriptionRequest holds the caller's data, which StartSubscriptionMessage and
 * MoreNotificationsMessage copy into fields, and withKey derives a keyed copy of it.
 * ConfigurationListMessage gathers ConfigurationMessage entries, writes them as the i array only
 * when encoded, and turns each incoming JSON object back into a ConfigurationMessage.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;
import feature.fyi.lib.communication.FYIMessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.message.Message2;
import app.message.MessageField;
import app.message.MessageSubtype;

import fyi.config.FYIPropertyBounds;
import fyi.config.FYIPropertyType;
import fyi.config.FyiSettingConf;

import app.util.Strings;

public abstract class FYISubscriptionMessage extends Message2 {

    /**
     * Kept alongside the q field so getSubtype can return the enum without reading the message
     * back.
     */
    public final FYIMessageSubtype.FYIMessageSubtypeEnum subtype;

    public FYISubscriptionMessage(int tag, FYIMessageSubtype.FYIMessageSubtypeEnum subtype, boolean setSubtypeToQ) {
        this(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, tag, subtype, setSubtypeToQ);
    }

    /**
     * The subtype's JSON value is written before any subclass field, so every message in this
     * family carries q even when nothing else is set.
     */
    public FYISubscriptionMessage(FYIMessageType.FYIMessageTypeEnum type, int tag, FYIMessageSubtype.FYIMessageSubtypeEnum subtype, boolean setSubtypeToQ) {
        super(type, tag, setSubtypeToQ);
        putString(FYIFields.q, subtype.jsonValue());
        this.subtype = subtype;
    }

    @Override
    public MessageSubtype getSubtype() {
        return subtype;
    }

    public static class StartSubscriptionMessage extends FYISubscriptionMessage {

        /**
         * Names every field the constructor may write; M and O are written only when the request
         * has filter ids or a tag.
         */
        public static final MessageField[] fields = new MessageField[]{
                FYIFields.s, FYIFields.y, FYIFields.a, FYIFields.e,
                FYIFields.J, FYIFields.G, FYIFields.M, FYIFields.N, FYIFields.O};

        public StartSubscriptionMessage(SubscriptionRequest subscription) {
            this(subscription, FYIMessageSubtype.FYIMessageSubtypeEnum.START_SUBSCRIPTION, FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE);
        }

        public StartSubscriptionMessage(SubscriptionRequest subscription,
                                        FYIMessageSubtype.FYIMessageSubtypeEnum subtype,
                                        FYIMessageType.FYIMessageTypeEnum type) {
            super(type,
                    1, subtype, true);
            // The request id and key identify the subscription; MoreNotificationsMessage sends
            // only these same two fields.
            putInt(FYIFields.s, subscription.getRequestId());
            putString(FYIFields.y, subscription.getKey());

            // These are written whatever their value; unlike filter ids and tag, they are not
            // skipped when empty or null.
            putString(FYIFields.a, subscription.getName());
            putString(FYIFields.e, subscription.getDescription());
            putString(FYIFields.J, subscription.getComment());
            putCollection(FYIFields.G, subscription.getIds());

            // An empty filter list leaves M out of the message entirely rather than sending an
            // empty collection.
            if (!subscription.getFilterIds().isEmpty()) {
                putCollection(FYIFields.M, subscription.getFilterIds());
            }

            // The active flag is always sent, so a request never set active goes out as false.
            putBoolean(FYIFields.N, subscription.isActive());
            if (subscription.getTag() != null) {
                putString(FYIFields.O, subscription.getTag());
            }

        }
    }


    public static class MoreNotificationsMessage extends FYISubscriptionMessage {

        public static final MessageField[] fields = new MessageField[]{
                FYIFields.s, FYIFields.y};

        public MoreNotificationsMessage(SubscriptionRequest subscription) {
            super(1, FYIMessageSubtype.FYIMessageSubtypeEnum.GET_MORE_NOTIFICATIONS, false);
            putInt(FYIFields.s, subscription.getRequestId());
            putString(FYIFields.y, subscription.getKey());
        }
    }


    public static class StopSubscriptionMessage extends FYISubscriptionMessage {

        public StopSubscriptionMessage(String requestId) {
            super(1, FYIMessageSubtype.FYIMessageSubtypeEnum.STOP_SUBSCRIPTION, false);
            // The given id goes under e, not under s as in the start and more-notifications
            // messages.
            putString(FYIFields.e, requestId);
        }
    }


    public static class ConfigurationMessage extends AxisLabel {

        /**
         * The enabled flag goes into the FyiSettingConf, while isNews is what setEnabled then
         * writes under k.
         */
        public ConfigurationMessage(InternedIdentifier ii, boolean enabled, FYIPropertyType propertyType,
                                    FYIPropertyBounds propertyBounds, boolean isNews) {
            super(1, new FyiSettingConf(ii, enabled, false, null), propertyType, propertyBounds, IJSONMessage.EncodeTypeValue.FIX_ECONDING);
            setEnabled(isNews);
        }

        public ConfigurationMessage(int tag, JSONObject json) {
            super(tag, json);
        }

        /**
         * Bare form used by fromItems: only the identifier under l and the SET_CONFIGURATION
         * subtype under q are written here, and callers add k with setEnabled.
         */
        public ConfigurationMessage(InternedIdentifier ii) {
            super(1);
            putString(FYIFields.l, ii.getId());
            IJSONMessage.EncodeTypeValue.FIX_ECONDING.encode(this, FYIFields.q,
                    FYIMessageSubtype.FYIMessageSubtypeEnum.SET_CONFIGURATION);
        }

        public void setEnabled(boolean enable) {
            putBoolean(FYIFields.k, enable);
        }

        /** The notification type the configuration is for (what FyiSettingConf.getKey() gives). */
        public InternedIdentifier getName() {
            return getConfigType();
        }
    }


    public static class ConfigurationListMessage extends FYISubscriptionMessage {

        public static final MessageField[] fields = new MessageField[]{
                FYIFields.i};

        /**
         * Created lazily by getConfigurations; it stays null until the first add, decode or
         * encode.
         */
        public List configurations;

        /**
         * Builds one ConfigurationMessage per identifier, all with the same selected flag. For
         * example, fromItems(true, a, b) yields a list of two entries, both with k true, and no
         * identifiers yields an empty list message.
         */
        public static ConfigurationListMessage fromItems(boolean isSelected, InternedIdentifier... instrumentIds) {
            ConfigurationListMessage listMessage = new ConfigurationListMessage();

            ConfigurationMessage cm;
            for (InternedIdentifier ii : instrumentIds) {
                cm = new ConfigurationMessage(ii);
                cm.setEnabled(isSelected);
                listMessage.addConfiguration(cm);
            }
            return listMessage;
        }


        public ConfigurationListMessage() {
            super(1, FYIMessageSubtype.FYIMessageSubtypeEnum.SET_CONFIGURATION_LIST, false);
        }

        public void addConfiguration(ConfigurationMessage cm) {
            getConfigurations().add(cm);
        }

        /**
         * Creates the list on first use, so add, decode and encode never see null.
         */
        public List getConfigurations() {
            if (configurations == null) {
                configurations = new ArrayList();
            }
            return configurations;
        }


        @Override
        public void onObjectItem(MessageField.ArrayField field, JSONObject item) {
            getConfigurations().add(new ConfigurationMessage(1, item));
        }

        @Override
        public JSONObject encodeWith(IJSONMessage.EncodeTypeValue ev) {
            // The array is written at encode time, so configurations added after construction are
            // included; encoding again rewrites it from the current list.
            putArray(FYIFields.i, getConfigurations());
            return super.encodeWith(ev);
        }

        @Override
        public String toString() {
            // Reads the field directly so printing never creates the list; a list not yet created
            // shows size 0.
            return getClass().getSimpleName() + " [list size=" + (configurations == null ? 0 : configurations.size()) + "]";
        }


    }

    public static class UserConfigurationRequest extends FYISubscriptionMessage {

        public UserConfigurationRequest() {
            super(1, FYIMessageSubtype.FYIMessageSubtypeEnum.USER_CONFIGURATION_REQUEST, false);
        }
    }

    public static class MetaConfigurationMessage extends FYISubscriptionMessage {

        public MetaConfigurationMessage() {
            super(1, FYIMessageSubtype.FYIMessageSubtypeEnum.META_CONFIGURATION, false);
        }
    }


    /**
     * Caller-side data for a subscription. The setters for name and description ignore null, so
     * those values can be set but never cleared, while comment and tag accept null.
     */
    public static class SubscriptionRequest {
        public String name;
        public String description;
        public String comment;
        public boolean active;
        public String tag;
        public final List ids = new ArrayList();
        /**
         * ids is final and filled in place through getIds. filterIds can be replaced as a whole,
         * but StartSubscriptionMessage calls isEmpty on it, so it must stay non-null.
         */
        public List filterIds = new ArrayList();
        public final int requestId;
        public final String key;

        public SubscriptionRequest(int rid) {
            this(rid, null);
        }

        public SubscriptionRequest(int rid, String key) {
            requestId = rid;
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            if (name != null) {
                this.name = name;
            }
        }

        /**
         * An empty key returns this same request. Otherwise the copy gets request id
         * Integer.MAX_VALUE and the new key, plus name, description, comment and ids; active, tag
         * and filter ids keep their defaults of false, null and empty.
         */
        public SubscriptionRequest withKey(String key) {
            if (Strings.isEmpty(key)) {
                return this;
            }

            SubscriptionRequest req = new SubscriptionRequest(Integer.MAX_VALUE, key);
            req.setName(getName());
            req.setDescription(getDescription());
            req.setComment(getComment());
            req.getIds().clear();
            req.getIds().addAll(getIds());
            return req;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            if (description != null) {
                this.description = description;
            }

        }

        public String getKey() {
            return this.key;
        }

        public List getFilterIds() {
            return filterIds;
        }

        public int getRequestId() {
            return this.requestId;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public List getIds() {
            return ids;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }
    }


}
