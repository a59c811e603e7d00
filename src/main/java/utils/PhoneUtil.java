/*
 * Classifies URL and scheme strings by comparing them, ignoring case, with fixed literals through
 * MessageUtils.equalsIgnoreCaseSafe. Some checks take a bare scheme and others take a whole URL.
 * isSsoUrl and isPhoneUrl bridge the two by parsing with android.net.Uri and testing its scheme.
 * mustBeOpenedInternally combines several checks to decide whether a link opens inside the app.
 * Most of the remaining methods are alias names that forward to one of these checks.
 */
package utils;

import android.net.Uri;
import text.CoreUtils;

/**
 * Helpers to verify different kind of urls
 *
 */
public abstract class PhoneUtil {

    public static boolean isBlob(String uri) {
        return MessageUtils.equalsIgnoreCaseSafe("blob", uri);
    }

    /**
     * Matches only this exact whole string, ignoring case, so adding a query or fragment makes the
     * match fail.
     */
    public static boolean isLorvaviaHelp(String uri) {
        return MessageUtils.equalsIgnoreCaseSafe("lorvavia://auto_help.html", uri);
    }


    public static boolean isDataUsage(String scheme) {
        return MessageUtils.equalsIgnoreCaseSafe("datausage", scheme);
    }

    public static boolean isFile(String scheme) {
        return MessageUtils.equalsIgnoreCaseSafe("file", scheme);
    }

    public static boolean isHttp(String scheme) {
        return MessageUtils.equalsIgnoreCaseSafe("http", scheme);
    }

    public static boolean isHttps(String scheme) {
        return MessageUtils.equalsIgnoreCaseSafe("https", scheme);
    }

    public static boolean isSso(String scheme) {
        return MessageUtils.equalsIgnoreCaseSafe("sso", scheme);
    }

    /**
     * Empty input gives false before parsing; a URL without a scheme passes a null scheme on to
     * isSso.
     */
    public static boolean isSsoUrl(String url) {
        return CoreUtils.isNotEmpty(url) ? isSso(Uri.parse(url).getScheme()) : false;
    }

    public static boolean isTradingSettings(String url) {
        return MessageUtils.equalsIgnoreCaseSafe("tradingsettings", url);
    }

    public static boolean isTws(String scheme) {
        return MessageUtils.equalsIgnoreCaseSafe("tws", scheme);
    }

    public static boolean mustBeOpenedInternally(String url) {
        boolean mustOpenInternally = false;

        if (!isDataUsage(url)) {
            if (!isFile(url)) {
                if (!isLorvaviaHelp(url)) {
                    if (!isTradingSettings(url)) {
                        try {
                            Uri uri = Uri.parse(url);
                            mustOpenInternally = PhoneUtil.isTws(uri.getScheme());
                        } catch (Exception e) {
                            MessageUtils.logErrorWithCause("TwsLinkUtil.mustBeOpenedInternally exception occurred while URL parsing", e);
                        }
                    } else {
                        mustOpenInternally = true;
                    }
                } else {
                    mustOpenInternally = true;
                }
            } else {
                mustOpenInternally = true;
            }
        } else {
            mustOpenInternally = true;
        }

        return mustOpenInternally;
    }

    public static boolean isHttpScheme(String scheme) {
        return isHttp(scheme);
    }

    public static boolean isHttpsScheme(String scheme) {
        return isHttps(scheme);
    }

    public static boolean isSsoScheme(String scheme) {
        return isSso(scheme);
    }

    public static boolean isBlobScheme(String scheme) {
        return isBlob(scheme);
    }

    /** The app's own scheme ("tws"), which names a mobile tool. */
    public static boolean isAppScheme(String scheme) {
        return isTws(scheme);
    }

    public static boolean isMobileTool(String scheme) {
        return isTws(scheme);
    }

    /** The scheme that opens the data usage settings. */
    public static boolean isSettingsScheme(String scheme) {
        return isDataUsage(scheme);
    }

    /**
     * Compares the whole argument, not a parsed scheme.
     */
    public static boolean isBulletin(String url) {
        return MessageUtils.equalsIgnoreCaseSafe("bulletin", url);
    }

    public static boolean isTelScheme(String scheme) {
        return MessageUtils.equalsIgnoreCaseSafe("tel", scheme);
    }

    public static boolean isSmsScheme(String scheme) {
        return MessageUtils.equalsIgnoreCaseSafe("sms", scheme);
    }

    public static boolean isNotEmpty(String value) {
        return CoreUtils.isNotEmpty(value);
    }

    /** A "tel:" URL; empty input gives false. */
    public static boolean isPhoneUrl(String url) {
        // E.g. "tel:123" parses to scheme tel and gives true, while "sms:1" gives false.
        return CoreUtils.isNotEmpty(url) && isTelScheme(Uri.parse(url).getScheme());
    }

    public static boolean isPhoneLink(String url) {
        return isPhoneUrl(url);
    }

    public static boolean isValid(String url) {
        return isPhoneUrl(url);
    }
}
