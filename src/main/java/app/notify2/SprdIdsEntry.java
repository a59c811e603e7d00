/*
 * Holds the key and value of a property update, read from the PROPERTY_KEY and PROPERTY_VALUE
 * fields of a 'U' notification; NotifyProcessor passes it to handleUpdate.
 */
package app.notify2;

import fix.tag.FieldTags;

import fix.message.ActionContext;
import fix.message.SettingsStore;

/**
 * Consumes SPRDID property notification based on 'SUBMSG_TYPE=U' message
 */
public class SprdIdsEntry {
    public final String sprKey;
    public final String sprValue;


    public SprdIdsEntry(ActionContext message) {
        final SettingsStore props = message.getProperties();

        sprKey = FieldTags.PROPERTY_KEY.get(props);
        sprValue = FieldTags.PROPERTY_VALUE.get(props);
    }

    public String getKey() {
        return sprKey;
    }

    public String getValue() {
        return sprValue;
    }

}
