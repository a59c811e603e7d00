package messages;

import message.FieldMap;

/**
 * The parsed fields of a received message (fix.message.SettingsStore).
 */
public interface MessageFields extends FieldMap {
}
