/*
 * Names the attach choices of an order, each pairing a fixed key with a label read from the string
 * resources when the enum first loads, and looks a choice up by either of them.
 */
package app.shared.activity.orders;

import app.compat.AndroidResources;
import res.StringIds2;
import text.CoreUtils;

public enum AttachOrderType {
    // @formatter:off
    NONE            ("none", StringIds2.attach_none),
    PROFIT_TAKER    ("profit_taker", StringIds2.attach_profit_taker),
    STOP_LOSS       ("stop_loss", StringIds2.attach_stop_loss),
    BRACKET         ("bracket", StringIds2.attach_bracket);
    // @formatter:on

    private String keyName;
    private String label;

    private AttachOrderType(String key, int stringId) {
        keyName = key;
        label = AndroidResources.getString(stringId);
    }

    /**
     * Returns null when CoreUtils.isEmpty rejects the value or when no constant's key or label
     * equals it; constants are tried in declaration order, key before label.
     */
    public static AttachOrderType get(String value) {
        if (CoreUtils.isEmpty(value)) {
            return null;
        }
        for (AttachOrderType attach : values()) {
            if (attach.key().equals(value))
                return attach;
            if (attach.string().equals(value))
                return attach;
        }

        return null;
    }

    public String key() {
        return keyName;
    }

    public String string() {
        return label;
    }

}
