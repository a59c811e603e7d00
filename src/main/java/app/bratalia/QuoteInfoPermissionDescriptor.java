/*
 * Parses a JSON document into one descriptor per "row_types" entry, keyed by its "id", and keeps
 * the result in a static instance that initialize replaces. Callers find a row type's section
 * string through getSection, and the isX checks compare that section with fixed names. The
 * descriptor that has a tradable_badge object supplies the badge texts for both permission states.
 * Each descriptor also picks an icon id, preferring one shared icon over light and dark variants.
 */
package app.bratalia;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.shared.columnchooser.IconRegistry;
import app.shared.util.ThemeUtils;
import utils.MessageUtils;

/**
 * Descriptor for each permission type.
 */
public class QuoteInfoPermissionDescriptor {

    /**
     * This stays null until the first initialize call that parses successfully. A failed parse
     * never reaches the assignment, so the previous instance is kept.
     */
    public static QuoteInfoPermissionDescriptor instance;

    public static QuoteInfoPermissionDescriptor getInstance() {
        return instance;
    }

    /**
     * Catching Throwable means bad JSON or a missing "row_types" array is only logged, and the
     * method does not throw.
     */
    public static void initialize(String json) {
        try {
            instance = new QuoteInfoPermissionDescriptor(json);
        } catch (Throwable t) {
            MessageUtils.logErrorWithCause("QuoteInfoPermissionDescriptor.initialize failed", t);
        }
    }

    // ---- Instance ----

    public final Map<String, PermissionDescriptor> descriptorsByKey = new HashMap<>();
    /**
     * When several rows have a badge, the last one wins. getBadgeText needs at least one such row,
     * because this field stays null otherwise.
     */
    public PermissionDescriptor tradableDescriptor;

    public QuoteInfoPermissionDescriptor(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONArray rowTypes = root.getJSONArray("row_types");

        // Rows are read in array order. A repeated id replaces the earlier descriptor in the map,
        // but the earlier one can still be tradableDescriptor.
        for (int i = 0; i < rowTypes.length(); i++) {
            JSONObject rowObj = rowTypes.getJSONObject(i);
            PermissionDescriptor descriptor = new PermissionDescriptor(rowObj);

            if (descriptor.hasTradableBadge()) {
                tradableDescriptor = descriptor;
            }

            descriptorsByKey.put(descriptor.getKey(), descriptor);
        }
    }

    public PermissionDescriptor getDescriptor(String type) {
        return descriptorsByKey.get(type);
    }

    public String getBadgeText(boolean value) {
        return tradableDescriptor.getBadgeText(value);
    }

    public String getSection(String key) {
        PermissionDescriptor info = getDescriptor(key);
        return info != null ? info.getSection() : null;
    }

    /**
     * Each of these checks puts the constant first, so an unknown row type, whose section is null,
     * gives false.
     */
    public boolean isContractClarification(String rowType) {
        return "contract_clarification".equals(getSection(rowType));
    }

    public boolean isMarginInfo(String rowType) {
        return "margin_info".equals(getSection(rowType));
    }

    public boolean isMarketData(String typeKey) {
        return "market_data".equals(getSection(typeKey));
    }

    public boolean isShariahClassification(String typeKey) {
        // This is the only section check that goes through MessageUtils.equalsIgnoreCaseSafe
        // instead of String.equals.
        return MessageUtils.equalsIgnoreCaseSafe("shariah_classification", getSection(typeKey));
    }

    public boolean isShortAvailability(String rowType) {
        return "short_availability".equals(getSection(rowType));
    }

    public boolean isTradingPermissions(String rowType) {
        return "trading_permissions".equals(getSection(rowType));
    }

    // ---- Inner Classes ----

    /**
     * Represents a row's permission descriptor
     */
    public static class PermissionDescriptor {

        public final String key;
        public final String section;
        public final TradableBadge tradableBadge;
        public final String icon;
        public final String iconLight;
        public final String iconDark;
        public final String topLine;
        public final String secondLine;
        public final String faqTag;
        public final boolean upgradeAvailable;
        public final String clarificationType;
        public final boolean checkmark;
        public final boolean hideFromBar;
        public final boolean hasPlaceholders;
        public final String tooltip;

        /**
         * Only "id" and "section" are required, and getString throws JSONException when either is
         * missing. Every other field falls back to null or false when absent.
         */
        public PermissionDescriptor(JSONObject json) throws JSONException {
            key = json.getString("id");
            section = json.getString("section");

            // optJSONObject gives null when the key is absent or does not hold an object, and then
            // the row has no badge.
            JSONObject badgeJson = json.optJSONObject("tradable_badge");
            tradableBadge = badgeJson == null ? null : new TradableBadge(badgeJson);

            icon = json.optString("icon", null);
            iconLight = json.optString("icon_light", null);
            iconDark = json.optString("icon_dark", null);
            topLine = json.optString("top_line", null);
            secondLine = json.optString("second_line", null);
            faqTag = json.optString("faq_tag", null);
            upgradeAvailable = json.optBoolean("upgrade_available", false);
            clarificationType = json.optString("clarification_type", null);
            checkmark = json.optBoolean("checkmark", false);
            hideFromBar = json.optBoolean("hide_from_bar", false);
            hasPlaceholders = json.optBoolean("has_placeholders", false);
            tooltip = json.optString("tooltip", null);
        }

        public String getKey() {
            return key;
        }

        public String getSection() {
            return section;
        }

        public String getTooltip() {
            return tooltip;
        }

        public String getTopLine() {
            return topLine;
        }

        public String getSecondLine() {
            return secondLine;
        }

        public boolean isUpgradeAvailable() {
            return upgradeAvailable;
        }

        public String getClarificationType() {
            return clarificationType;
        }

        public boolean isCheckmark() {
            return checkmark;
        }

        public String getFaqTag() {
            return faqTag;
        }

        /**
         * Returns the badge text for the given permission state, or null without a badge.
         *
         * @param value permission state
         */
        public String getBadgeText(boolean value) {
            if (tradableBadge == null) {
                return null;
            }
            return tradableBadge.textFor(value);
        }

        /**
         * Returns the icon for this row type.
         */
        public Drawable getIcon(Context context) {
            String iconId = resolveIcon(context);
            // The id passed on can be null when the row defines no icon for the current theme.
            return IconRegistry.getDrawable(context, iconId);
        }

        /**
         * Returns true if this descriptor defines a tradable badge ({@code tradable_badge}).
         */
        public boolean hasTradableBadge() {
            return tradableBadge != null;
        }

        public boolean hasPlaceholders() {
            return hasPlaceholders;
        }

        /**
         * Returns true if this row type should be hidden from the permission bar display.
         */
        public boolean isHiddenFromBar() {
            return hideFromBar;
        }

        /**
         * A non-null shared icon always wins. Otherwise the id follows the current theme. For
         * example, with icon absent and dark mode on, it returns iconDark, which may itself be
         * null.
         */
        public String resolveIcon(Context context) {
            String iconId = icon;
            if (iconId == null) {
                iconId = ThemeUtils.isDarkMode(context) ? iconDark : iconLight;
            }
            return iconId;
        }

    }

    /**
     * Tradable badge texts for both permission states.
     */
    public static class TradableBadge {

        public final String trueText;
        public final String falseText;

        /**
         * Both "1" and "0" are required, and the true and false states read those keys.
         */
        public TradableBadge(JSONObject json) throws JSONException {
            trueText = json.getString("1");
            falseText = json.getString("0");
        }

        /**
         * Returns the text for the given permission state.
         *
         * @param value true → trueText, false → falseText
         */
        public String textFor(boolean value) {
            return value ? trueText : falseText;
        }
    }
}
