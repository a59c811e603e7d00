/*
 * Carries capability key=value pairs in both directions. The message constructor parses an
 * incoming CHANGEABLE_CAPABILITY field of the form key=value;key2=value2 into a CapabilitySet.
 * build and send create an outgoing "u" message: its encoded fields are sub-type "S" followed by
 * that field, serialized from a given set. serializeCapabilities produces that text; for a null or
 * empty set it logs and returns an empty string.
 */
package app.notify2;

import app.capability.CapabilityEntry;
import app.command.ApiRequest;

import control.Control;

import fix.tag.FieldTags;

import text.CoreUtils;

import utils.MessageUtils;
import utils.StringHelper;
import utils.StringVector;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.SettingsStore;

/**
 * A capability change message
 * is sent to update the server of
 * the changes on the client.
 */
public class CapabilityChange extends ApiMessage {
    public final CapabilitySet capabilities;

    /**
     * Calls the no-argument constructor first, so capabilities exists before parsing fills it.
     */
    public CapabilityChange(final ActionContext message) {
        this();

        final SettingsStore props = message.getProperties();
        final String payload = FieldTags.CHANGEABLE_CAPABILITY.get(props);
        if (CoreUtils.isNotEmpty(payload)) {
            // An empty item is skipped without logging.
            final StringVector values = StringHelper.splitToVector(payload, ";");
            for (int i = 0; i < values.size(); i++) {
                final String nextItem = values.getItem(i);
                if (CoreUtils.isNotEmpty(nextItem)) {
                    final StringVector kv = StringHelper.splitToVector(nextItem, "=");
                    // Example: "a=1;b" stores a=1 and logs "b" as malformed, because b has no
                    // value part.
                    final String key = kv.size() > 0 ? kv.getItem(0) : null;
                    final String value = kv.size() > 1 ? kv.getItem(1) : null;

                    if (CoreUtils.isNotEmpty(key) && CoreUtils.isNotEmpty(value)) {
                        capabilities.put(key, value);
                    } else {
                        MessageUtils.logError("Capability wrong format(key=value):" + nextItem);
                    }
                }
            }
        } else {
            MessageUtils.logError("CHANGEABLE_CAPABILITY field is empty:" + message.getRawMessage());
        }

    }

    public CapabilityChange() {
        super("u");
        capabilities = new CapabilitySet();
    }

    /**
     * Builds the key=value;key2=value2;... string
     * from a given collection of key-value pairs
     */
    public static String serializeCapabilities(final CapabilitySet capabilities) {
        if (capabilities == null) {
            MessageUtils.logError("Empty capabilities change-request");
            return "";
        }
        final CapabilityEntry[] entries = capabilities.toArray();
        if (entries == null || entries.length == 0) {
            MessageUtils.logError("Empty capabilities change-request");
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.length; i++) {
            // The separator goes before every entry except the first: {a=1, b=2} gives "a=1;b=2".
            // The order is whatever toArray returns.
            if (sb.length() > 0) sb.append(";");
            sb.append(entries[i].getKey()).append("=").append(entries[i].getValue());
        }
        return sb.toString();
    }

    /**
     * Sends the capability change request
     *
     * @param capabilities a set of key-value pairs documenting
     *                     the capability changes
     */
    public static void send(final CapabilitySet capabilities, final ApiRequest listener) {
        Control.getInstance().sendMessage(build(capabilities), listener);
    }

    public static CapabilityChange build(final CapabilitySet capabilities) {
        final CapabilityChange request = new CapabilityChange() {
            @Override
            public void encodeFields(final StringBuffer sb) {
                // super.encodeFields writes sub-type S first, so the capability field always
                // follows it.
                super.encodeFields(sb);
                FieldTags.CHANGEABLE_CAPABILITY.append(sb, serializeCapabilities(capabilities));
            }
        };
        request.init();
        return request;
    }

    /**
     * Writes the sub-message type of the request
     */
    @Override
    public void encodeFields(final StringBuffer sb) {
        // Base encoding shared by incoming and outgoing instances; build's subclass appends the
        // capability field after this.
        FieldTags.SUBMSG_TYPE.append(sb, "S");
    }

    public CapabilitySet getCapabilities() {
        return capabilities;
    }
}
