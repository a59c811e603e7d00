/*
 * Builds one shared static map from placeholder tokens such as ${companyName} to branded text,
 * filled once by the static initializer. Entries go in through putReplacement, which filters them.
 * setCompanyName can later overwrite the company-name tokens, and getReplacements hands out the
 * live map itself.
 */
package app.strings;

import app.compat.AndroidResources;
import res.StringIds2;
import text.CoreUtils;

import java.util.HashMap;

public abstract class BrandConfig
{
    public static final boolean enabled = true;
    // Placeholder tokens mapped to the branded text that replaces them
    public static final HashMap replacements;

    static {
        replacements = new HashMap();
        final String param = "Northwind Capital";
        String companyName;
        if (CoreUtils.isNotBlank(param) || CoreUtils.isNotBlank("Northwind Capital")) {
            companyName = param;
        }
        else {
            companyName = "Northwind Capital MarketDesk";
        }

        putReplacement("${companyName}", companyName);
        putReplacement("${companyNameLocal}", companyName);
        putReplacement("${mobileTws}", "Northwind Capital MarketDesk");
        putReplacement("IB TWS", "Northwind Capital MarketDesk");
        putReplacement("%TWS_ACCOUNT", TextKeys.getText(TextKeys.TRADING_ACCOUNT));
        putReplacement("${keyApp}", "Northwind Capital Token");
        putReplacement("${companyNameLong}", "Northwind Capital");
        putReplacement("${companyNameShort}", "Northwind Capital");
        putReplacement("${supportContacts}", " " + AndroidResources.getString(StringIds2.support_contacts));
        // This entry is put directly, so it skips the checks that putReplacement applies.
        BrandConfig.replacements.put("${companyEmail}", "support@broker.example");
    }

    /**
     * Ignores a blank key, a null value, and a value equal to its key, so putReplacement("X", "X")
     * adds nothing; an existing key is overwritten.
     */
    public static void putReplacement(final String key, final String key2) {
        if (CoreUtils.isNotBlank(key) && key2 != null && !key.equals(key2)) {
            BrandConfig.replacements.put(key, key2);
        }
    }

    /**
     * Returns the live map, not a copy, so any change a caller makes is seen by every later
     * reader.
     */
    public static HashMap getReplacements() {
        return BrandConfig.replacements;
    }

    /**
     * A blank name changes nothing, even when longName is given. ("Acme", null) sets all three
     * tokens to Acme, while ("Acme", "Acme Holdings") puts the longer form only under
     * ${companyNameLong}; ${companyNameLocal} is left as it was.
     */
    public static void setCompanyName(final String name, final String longName) {
        if (CoreUtils.isNotBlank(name)) {
            putReplacement("${companyName}", name);
            String s = name;
            if (CoreUtils.isNotBlank(longName)) {
                s = longName;
            }
            putReplacement("${companyNameLong}", s);
            putReplacement("${companyNameShort}", name);
        }
    }

    public static boolean isEnabled() {
        return BrandConfig.enabled;
    }

}
