package message;

import fix.message.SettingsStore;

/**
 * The fields of one group (record) of a message, as MessageUtil.parseGroups splits them.
 */
public class MessageRecord extends SettingsStore {
}
