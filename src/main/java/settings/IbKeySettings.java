package settings;

import utils.MessageUtils;

/**
 * Settings the key client reads for its requests.
 */
public final class IbKeySettings {

    private IbKeySettings() {
    }

    /** Whether the extended log is on (the requests then log their details). */
    public static boolean isExtLogEnabled() {
        return MessageUtils.hasExtLog();
    }
}
