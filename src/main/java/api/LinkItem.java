/*
 * Holds one server-provided link: display text, url, a string of property letters, a kind (URL or
 * PHONE), the link-type code in subType, and an optional key. Factories and shorter constructors
 * all funnel into the full constructor, which derives the final label from key or url and appends
 * a localized suffix to phone text. equals and hashCode cover type, text, url, subType and
 * properties but not key or label, and the merging command relies on that to spot duplicates.
 * Single letters in properties switch behaviours: "A" allows accounts, "W" drives getHost, and "S"
 * marks a device-encrypted url.
 */
package api;

import app.compat.AndroidResources;
import res.StringIds2;
import text.CoreUtils;
import utils.BulletinPredicate;
import utils.DeviceCrypto;
import utils.StringHelper;

public class LinkItem {
    /**
     * True only for LinkItem instances that are bulletin links; any other object gives false.
     */
    public static final BulletinPredicate bulletinFilter = new BulletinPredicate() {
        @Override
        public boolean accept(Object item) {
            if (item instanceof LinkItem)
                return ((LinkItem) item).isBulletinLink();
            else
                return false;
        }
    };

    public String key, text, url, subType;
    public int type;
    public String properties;
    public final String label;

    /**
     * Builds a key-only placeholder with type URL (0). The key is assigned after construction, so
     * label, which the constructor computed from a null key and a null url, stays null.
     */
    public static LinkItem ofKey(String subType, String key) {
        LinkItem l = new LinkItem(null, null, null, null, 0, subType);
        l.key = key;
        return l;
    }

    public static LinkItem ofPhone(String key, String text, String url, String subType) {
        return new LinkItem(key, text, url, "E", LinkKind.PHONE, subType);
    }

    public static LinkItem ofUrl(String key, String text, String url, String subType) {
        return new LinkItem(key, text, url, "E", LinkKind.URL, subType);
    }

    /**
     * The five-argument form always makes a URL-kind item and never a PHONE one.
     */
    public LinkItem(String key, String text, String url, String properties, String subType) {
        this(key, text, url, properties, LinkKind.URL, subType);
    }

    public LinkItem(String key, String text, String url, String subType) {
        this(key, text, url, "E", subType);
    }

    public String getKey() {
        return key;
    }

    public String getActivity() {
        return text;
    }

    public LinkItem(String key, String text, String url, String properties, int type, String subType) {
        // A non-empty key wins as label; otherwise the url is used, so key "" and url "u1" give
        // label "u1". label is final, so later changes to key or url never move it.
        this.label = CoreUtils.hasContent(key) ? key : url;
        // Only phone items get the suffix: text "Support" becomes "Support (" plus the localized
        // phone suffix plus ")". equals compares this appended form.
        this.text = type == LinkKind.PHONE ? StringHelper.concat4(text, " (", AndroidResources.getString(StringIds2.phone_suffix), ")") : text;
        this.url = url;
        this.properties = properties;
        this.type = type;
        this.subType = subType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain LinkItem.
        if (o == null || getClass() != o.getClass()) return false;
        LinkItem linkItem = (LinkItem) o;
        if (type != linkItem.type) return false;
        if (!CoreUtils.stringsEqual(text, linkItem.text)) return false;
        if (!CoreUtils.stringsEqual(url, linkItem.url))
            return false;
        if (!CoreUtils.stringsEqual(subType, linkItem.subType)) return false;
        return CoreUtils.stringsEqual(properties, linkItem.properties);
    }

    @Override
    public String toString() {
        return text + " " + url + (isUrl() ? " (url)" : isPhone() ? " (phone)" : "") +
                (CoreUtils.isNotEmpty(properties) ? " properties:" + properties : "") + " subType = " + subType;
    }

    /**
     * Returns the label, which the merging command uses as the identity when it replaces a stored
     * link in place.
     */
    public String createRequestCallback() {
        return label;
    }

    public boolean isAccountAllowed() {
        return CoreUtils.isNotEmpty(properties) &&  (properties.indexOf("A") >= 0);
    }

    /**
     * Compares the resolved url, decrypted when "S" is set, so an encrypted url is checked after
     * decryption.
     */
    public boolean setFailedState() {
        return !CoreUtils.stringsEqual(getResolvedUrl(), "UNAVAILABLE");
    }

    public boolean usesStaticLinks() {
        return CoreUtils.isNotEmpty(key);
    }

    public boolean isPhone() {
        return type == LinkKind.PHONE;
    }

    public boolean isKeyEmpty() {
        return CoreUtils.isEmpty(key);
    }

    public boolean isUrl() {
        return type == LinkKind.URL;
    }

    /**
     * Needs both the "A" property and a url matching the bulletin scheme, ignoring case; an empty
     * url short-circuits to false.
     */
    public boolean isBulletinLink() {
        return isAccountAllowed() && CoreUtils.isNotEmpty(url) && url.equalsIgnoreCase("mobiletws://showBulletins");
    }

    public boolean getHost() {
        return CoreUtils.isNotEmpty(properties) && properties.contains("W");
    }

    public String requestLinks() {
        return subType;
    }

    /**
     * Copies every field that equals uses but leaves key and the final label untouched, so an
     * updated item can still be matched by its label later.
     */
    public void copyFrom(LinkItem other) {
        this.type = other.type;
        this.text = other.text;
        this.url = other.url;
        this.subType = other.subType;
        this.properties = other.properties;
    }

    // the "S" property marks a url that is encrypted with the device key
    public String getResolvedUrl() {
        return CoreUtils.isNotEmpty(properties) && properties.contains("S") ? DeviceCrypto.decryptWithDeviceKey(url) : url;
    }

    /**
     * Integer kinds stored in type; URL is 0, the default that ofKey gets.
     */
    public static final class LinkKind {
        public static final int PHONE = 1;
        public static final int URL = 0;

        private LinkKind() { };
    }

    @Override
    public int hashCode() {
        // Like equals, this accepts a null subType, which
        // LinkItem.ofKey allows.
        int result = (this.text != null) ? this.text.hashCode() : 17;
        result = 31 * result + ((this.url != null) ? this.url.hashCode() : 13);
        result = 31 * result + ((this.properties != null) ? this.properties.hashCode() : 11);
        result = 31 * result + this.type;
        result = 31 * result + ((this.subType != null) ? this.subType.hashCode() : 0);
        return result;
    }
}
