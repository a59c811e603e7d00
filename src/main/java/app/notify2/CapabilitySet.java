/*
 * Holds capability flags as string keys and string values in a Hashtable, either for
 * CapabilityChange to send or filled from a received message. The full constructor encodes
 * booleans through FixTag.formatBoolean and adds conditional entries for locale, dev branch and
 * build type. Readers get strings back with get, or decode them through getBooleanOrDefault.
 * toArray exposes the pairs as CapabilityEntry objects, which serializeCapabilities joins into the
 * wire string.
 */
package app.notify2;

import java.util.Enumeration;
import java.util.Hashtable;

import app.capability.CapabilityEntry;

import control.AllowedFeatures;

import fix.tag.FixTag;

import text.CoreUtils;

import utils.DebugSettings;

/**
 * A collection of key-value pairs
 */
public class CapabilitySet {

    // whether the locale is included in the capability change message
    public static boolean includeLocale = true;

    // whether received messages carry escaped characters (read by fix.message.ActionContext)
    public static boolean isPopMode;

    /**
     * Short key names used on the wire. The has methods below test only whether a key is present.
     */
    private static final String KEY_FRZEN_FLAG = "frozen";
    private static final String KEY_PFXO_FLAG = "pfxo";
    private static final String KEY_FXP_FLAG = "fxp";
    private static final String KEY_LOCALE = "l";
    private static final String KEY_BRANCH = "b";
    private static final String KEY_TIMEZONE = "timezone";
    private static final String KEY_CLIENTTYPE = "ct";
    private static final String KEY_MOBILE_CLIENT = "c";
    private static final String KEY_BUILDTYPE = "bt";
    private static final String KEY_THRESHOLDS_ORDERS = "iserver.threshold.orders";
    private static final String KEY_THRESHOLDS_TRADES = "iserver.threshold.trades";
    private static final String KEY_IPV = "ipv";

    /**
     * Key-value store
     */
    public final Hashtable values;
    /**
     * Init the capabilities with the explicitly set values
     */
    public CapabilitySet(Boolean frozen, Boolean fxPro, Boolean pfxo,
                         String timezone, String clientType, String lang,
                         boolean mobileClient, String ipv, String orderThreshold) {
        // Hashtable rejects null values, so timezone, clientType, ipv and orderThreshold must be
        // non-null, or put throws NullPointerException.
        values = new Hashtable();

        putBoolean(KEY_FRZEN_FLAG, frozen);
        putBoolean(KEY_FXP_FLAG, fxPro);
        putBoolean(KEY_PFXO_FLAG, pfxo);
        put(KEY_TIMEZONE, timezone);
        put(KEY_CLIENTTYPE, clientType);
        // Locale goes in only when the static includeLocale switch is on and lang is non-empty.
        if (includeLocale && CoreUtils.isNotEmpty(lang)) {
            put(KEY_LOCALE, lang);
        }

        // The dev-branch marker "d" is added only when debug settings exist and ask for the dev
        // branch.
        DebugSettings debugSettings = DebugSettings.getInstance();
        if (debugSettings != null && debugSettings.useDevBranch()) {
            put(KEY_BRANCH, "d");
        }

        putBoolean(KEY_MOBILE_CLIENT, mobileClient);
        put(KEY_IPV, ipv);

        if (AllowedFeatures.isCnBuild()) {
            put(KEY_BUILDTYPE, "cn");
        }

        // Both the order and the trade threshold take the same orderThreshold argument.
        put(KEY_THRESHOLDS_ORDERS, orderThreshold);
        put(KEY_THRESHOLDS_TRADES, orderThreshold);
    }

    /**
     * Empty set, filled later through put, as CapabilityChange's parser does.
     */
    public CapabilitySet() {
        values = new Hashtable();
    }

    /**
     * Presence checks only: a key stored with a false value still returns true.
     */
    public boolean hasPfxo() {
        return values.containsKey(KEY_PFXO_FLAG);
    }

    public boolean hasFxp() {
        return values.containsKey(KEY_FXP_FLAG);
    }

    public boolean hasFrozen() {
        return values.containsKey(KEY_FRZEN_FLAG);
    }

    public boolean hasIpv() {
        return values.containsKey(KEY_IPV);
    }


    public String get(final String key) {
        return (String) values.get(key);
    }

    public boolean getBoolean(final String key) {
        return getBooleanOrDefault(key, false);
    }

    /**
     * A missing key returns def; a present one is decoded by FixTag.parseBoolean. getBoolean
     * passes false as the default.
     */
    public boolean getBooleanOrDefault(final String key, final boolean def) {
        final String value = (String) values.get(key);
        if (value != null) {
            return FixTag.parseBoolean(value).booleanValue();
        }
        return def;
    }

    /**
     * Returns the key-value pairs as capability entry array
     */
    public CapabilityEntry[] toArray() {
        // The array is sized from the current count and filled in the Hashtable's enumeration
        // order, which is not insertion order.
        final CapabilityEntry[] array =
                new CapabilityEntry[values.size()];
        Enumeration keys = values.keys();
        int index = 0;
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) values.get(key);
            array[index] = new CapabilityEntry(key, value);
            index++;
        }
        return array;
    }

    public void put(final String key, final String value) {
        values.put(key, value);
    }

    public void putBoolean(final String key, final Boolean value) {
        values.put(key, FixTag.formatBoolean(value));
    }
}
