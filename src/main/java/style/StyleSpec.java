/*
 * Builds one styled row from an ApiMessage source and serves its values. swapData reads the source
 * into the spare StyleData, next, then swaps it with current, so getters always see a finished
 * snapshot while the other object is reused. Colors arrive as "first/second" hex specs, parsed by
 * parseColor and cached by raw string in a map shared with StyleController and the other rows.
 * Entries in the pattern and foreground-color lists that end in "/P" are stripped of the suffix,
 * moved to the end and remembered in a single field. setSource rebuilds the row, and a null source
 * resets it to defaults.
 */
package style;

import java.util.Map;
import fix.message.ApiMessage;
import fix.tag.FieldTags;
import utils.AppContextFacade;
import utils.StringHelper;
import utils.StringVector;

public class StyleSpec {
    /**
     * Message the row is read from; null makes swapData reset the row to defaults.
     */
    public ApiMessage source;
    /**
     * Shared color cache keyed by the raw spec string; entries from StyleController hold -1 as
     * first.
     */
    public final Map cache;
    /**
     * Snapshot that every getter reads; swapped with next at the end of each swapData.
     */
    public StyleData current;
    /**
     * Spare snapshot overwritten by swapData; it is never the same object as current.
     */
    public StyleData next;

    /**
     * Plain holder for one row snapshot, filled by swapData and readRow.
     */
    public static class StyleData {
        public int backgroundFirst;
        public int backgroundSecond;
        public int foregroundFirst;
        public int foregroundSecond;
        /**
         * List split from FOREGROUND_COLORS, with "/P" entries moved to the end.
         */
        public StringVector foregroundColors;
        public String fontName;
        public String backgroundColor;
        /**
         * List split from PATTERNS, with "/P" entries moved to the end; pattern holds the last one
         * stripped.
         */
        public StringVector patterns;

        public String pattern;
        public String fontStyle;
        public String label;
        public boolean bold;
        public int textFirst;
        public int textSecond;
        // Book trader row values (the row's order cells and price level).
        public String priceText;
        public boolean focused;
        public StringVector buyOrders;
        public StringVector sellOrders;
        public String buyParentOrderId;
        public String sellParentOrderId;
        public boolean active;
        public String statusText;
        public int lot;
        public int minSize;
        public int primaryCode;
        public int secondaryCode;
        public int primaryModifier;
        public int secondaryModifier;
        public String primaryNote;
        public String secondaryNote;

        /**
         * Numeric defaults match clearAll, but label stays null here whereas clearAll sets it to
         * an empty string.
         */
        public StyleData() {
            this.backgroundFirst = -1;
            this.backgroundSecond = -1;
            this.foregroundFirst = -1;
            this.foregroundSecond = -1;
            this.textFirst = -1;
            // Matches what swapData stores in textSecond when the source has no TEXT_COLOR_SPEC,
            // since the default first there is the same -16777216.
            this.textSecond = -16777216;
        }

        /**
         * Static form of clearAll; swapData calls it when the source is null.
         */
        public static void resetData(StyleData dst) {
            dst.clearAll();
        }

        public int getForegroundFirst() {
            return this.foregroundFirst;
        }

        public void setForegroundFirst(int foregroundFirst) {
            this.foregroundFirst = foregroundFirst;
        }

        public int getForegroundSecond() {
            return this.foregroundSecond;
        }

        public void setForegroundSecond(int foregroundSecond) {
            this.foregroundSecond = foregroundSecond;
        }

        public StringVector getForegroundColors() {
            return this.foregroundColors;
        }

        public void setForegroundColors(StringVector foregroundColors) {
            this.foregroundColors = foregroundColors;
        }

        public String getFontName() {
            return this.fontName;
        }

        public void setFontName(String fontName) {
            this.fontName = fontName;
        }

        public String getBackgroundColor() {
            return this.backgroundColor;
        }

        public void setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public int getBackgroundFirst() {
            return this.backgroundFirst;
        }

        public void setBackgroundFirst(int backgroundFirst) {
            this.backgroundFirst = backgroundFirst;
        }

        public int getBackgroundSecond() {
            return this.backgroundSecond;
        }

        public void setBackgroundSecond(int backgroundSecond) {
            this.backgroundSecond = backgroundSecond;
        }

        public StringVector getPatterns() {
            return this.patterns;
        }

        public void setPatterns(StringVector patterns) {
            this.patterns = patterns;
        }

        public String getPattern() {
            return this.pattern;
        }

        public void setPattern(String pattern) {
            this.pattern = pattern;
        }

        public String getFontStyle() {
            return this.fontStyle;
        }

        public void setFontStyle(String fontStyle) {
            this.fontStyle = fontStyle;
        }

        public String getLabel() {
            return this.label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isBold() {
            return this.bold;
        }

        public void setBold(boolean bold) {
            this.bold = bold;
        }

        public int getTextFirst() {
            return this.textFirst;
        }

        public void setTextFirst(int textFirst) {
            this.textFirst = textFirst;
        }

        public int getTextSecond() {
            return this.textSecond;
        }

        public void setTextSecond(int textSecond) {
            this.textSecond = textSecond;
        }

        /**
         * Rewrites every field, leaving the constructor's numeric defaults, an empty label, false
         * flags and null strings and lists.
         */
        public final void clearAll() {
            this.backgroundFirst = -1;
            this.backgroundSecond = -1;
            this.foregroundFirst = -1;
            this.foregroundSecond = -1;
            this.textFirst = -1;
            this.textSecond = -16777216;
            this.foregroundColors = null;
            this.fontName = null;
            this.patterns = null;
            this.pattern = null;
            this.fontStyle = null;
            this.backgroundColor = null;
            this.label = "";
            this.bold = false;
            this.priceText = null;
            this.focused = false;
            this.buyOrders = null;
            this.sellOrders = null;
            this.buyParentOrderId = null;
            this.sellParentOrderId = null;
            this.active = false;
            this.statusText = null;
            this.lot = 0;
            this.minSize = 0;
            this.primaryCode = 0;
            this.secondaryCode = 0;
            this.primaryModifier = 0;
            this.secondaryModifier = 0;
            this.primaryNote = null;
            this.secondaryNote = null;
        }

        /** Reads the book trader row values of the source (absent numbers are 0, absent flags false). */
        public final void readRow(ApiMessage source) {
            this.priceText = FieldTags.PRICE_TEXT.read(source);
            // Boolean.TRUE.equals turns both an absent flag and false into false.
            this.focused = Boolean.TRUE.equals(FieldTags.FOCUSED.read(source));
            this.buyOrders = splitList(FieldTags.BUY_ORDER_IDS.read(source));
            this.sellOrders = splitList(FieldTags.SELL_ORDER_IDS.read(source));
            this.buyParentOrderId = FieldTags.BUY_PARENT_ORDER_ID.read(source);
            this.sellParentOrderId = FieldTags.SELL_PARENT_ORDER_ID.read(source);
            this.active = Boolean.TRUE.equals(FieldTags.ACTIVE.read(source));
            this.statusText = FieldTags.STATUS_TEXT.read(source);
            this.lot = intOf(FieldTags.LOT_SIZE.read(source));
            Double minQty = FieldTags.MIN_QTY.read(source);
            // intValue truncates toward zero, so 2.9 becomes 2 and -1.5 becomes -1.
            this.minSize = minQty != null ? minQty.intValue() : 0;
            this.primaryCode = intOf(FieldTags.PRIMARY_ORDER_CODE.read(source));
            this.secondaryCode = intOf(FieldTags.SECONDARY_ORDER_CODE.read(source));
            this.primaryModifier = intOf(FieldTags.PRIMARY_MODIFIER.read(source));
            this.secondaryModifier = intOf(FieldTags.SECONDARY_MODIFIER.read(source));
            this.primaryNote = FieldTags.PRIMARY_NOTE.read(source);
            this.secondaryNote = FieldTags.SECONDARY_NOTE.read(source);
        }

        /** A ';' separated id list; null when the side has none. */
        public static StringVector splitList(String value) {
            // An empty value is treated like an absent one.
            return value == null || value.isEmpty() ? null : StringHelper.splitToVector(value, ";");
        }

        /**
         * Absent numbers read as 0.
         */
        public static int intOf(Integer value) {
            return value != null ? value.intValue() : 0;
        }
    }

    /**
     * Parsed color pair kept in the cache; StyleController stores -1 as first and the single
     * parsed color as second.
     */
    public static class ResolvedPair {
        public int first;
        public int second;

        public ResolvedPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        /**
         * Static accessors used by resolveColorPair on a cache hit.
         */
        public static int firstOf(ResolvedPair pair) {
            return pair.first;
        }

        public static int secondOf(ResolvedPair pair) {
            return pair.second;
        }

        public int getSecond() {
            return this.second;
        }
    }

    /**
     * swapData runs at once, so current holds the source's values and next is a default StyleData
     * ready for the following rebuild.
     */
    public StyleSpec(ApiMessage source, Map cache) {
        this.source = source;
        this.cache = cache;
        this.current = new StyleData();
        this.next = new StyleData();
        swapData();
    }

    // Entries ending in "/P" are kept separately and moved to the end of their list.
    public static boolean isPatternSuffix(String str) {
        return str.endsWith("/P");
    }

    // Parses a hex color, with or without a leading '#'.
    public static int parseColor(String value) {
        int color;
        // A leading '#' is dropped before parsing, so "#80" and "80" give the same value.
        if (value.startsWith("#")) {
            // Parsed as a long and then cast, so eight hex digits above Integer.MAX_VALUE wrap:
            // "80FF0000" is 2164195328, which becomes -2130771968. Non-hex input throws
            // NumberFormatException.
            color = (int) Long.parseLong(value.substring(1), 16);
        } else {
            color = (int) Long.parseLong(value, 16);
        }
        // Forces the high byte to 0xFF: "#FF0000" is 16711680 and becomes -65536.
        if (AppContextFacade.opaqueColors) {
            color |= -16777216;
        }
        return color;
    }

    /**
     * "a/b" gives [a, b], "b" gives [null, b], "a/" gives [a, null], and null input gives [null,
     * null].
     */
    public static String[] splitPair(String pairValue) {
        String[] result = new String[2];
        if (pairValue != null) {
            // Only the first '/' (char 47) splits, so "a/b/c" gives [a, b/c].
            int delimIndex = pairValue.indexOf(47);
            if (delimIndex == -1) {
                result[0] = null;
                result[1] = pairValue;
            } else {
                result[0] = pairValue.substring(0, delimIndex);
                int secondStart = delimIndex + 1;
                result[1] = secondStart < pairValue.length() ? pairValue.substring(secondStart) : null;
            }
        }
        return result;
    }

    /**
     * Every row getter from here on reads current, so it reflects the last completed swapData.
     */
    public int getForegroundFirst() {
        return this.current.getForegroundFirst();
    }

    public int getForegroundSecond() {
        return this.current.getForegroundSecond();
    }

    public StringVector getForegroundColors() {
        return this.current.getForegroundColors();
    }

    public String getFontName() {
        return this.current.getFontName();
    }

    public int getBackgroundFirst() {
        return this.current.getBackgroundFirst();
    }

    public int getBackgroundSecond() {
        return this.current.getBackgroundSecond();
    }

    public StringVector getPatterns() {
        return this.current.getPatterns();
    }

    public String getPattern() {
        return this.current.getPattern();
    }

    public boolean isBold() {
        return this.current.isBold();
    }

    /**
     * Rebuilds the row at once; applyResult calls it for each update of an existing row, and reset
     * passes null.
     */
    public void setSource(ApiMessage source) {
        this.source = source;
        swapData();
    }

    public int getTextFirst() {
        return this.current.getTextFirst();
    }

    public int getTextSecond() {
        return this.current.getTextSecond();
    }

    public String getBackgroundColor() {
        return this.current.getBackgroundColor();
    }

    public String getFontStyle() {
        return this.current.getFontStyle();
    }

    public String getLabel() {
        return this.current.getLabel();
    }

    public String getPriceText() {
        return this.current.priceText;
    }

    public boolean isFocused() {
        return this.current.focused;
    }

    public StringVector getBuyOrders() {
        return this.current.buyOrders;
    }

    public StringVector getSellOrders() {
        return this.current.sellOrders;
    }

    public String getBuyParentOrderId() {
        return this.current.buyParentOrderId;
    }

    public String getSellParentOrderId() {
        return this.current.sellParentOrderId;
    }

    public boolean isActive() {
        return this.current.active;
    }

    public String getStatusText() {
        return this.current.statusText;
    }

    public int getLot() {
        return this.current.lot;
    }

    public int getMinSize() {
        return this.current.minSize;
    }

    public int getPrimaryCode() {
        return this.current.primaryCode;
    }

    public int getSecondaryCode() {
        return this.current.secondaryCode;
    }

    public int getPrimaryModifier() {
        return this.current.primaryModifier;
    }

    public int getSecondaryModifier() {
        return this.current.secondaryModifier;
    }

    public String getPrimaryNote() {
        return this.current.primaryNote;
    }

    public String getSecondaryNote() {
        return this.current.secondaryNote;
    }

    // Resolves a "first/second" color spec, caching the parsed values by spec.
    public final int[] resolveColorPair(FieldTags.StringField selector, int defaultFirst, int defaultSecond) {
        // Both defaults are returned unchanged when the source lacks the field.
        int[] result = {defaultFirst, defaultSecond};
        String colorSpec = selector.read(this.source);
        if (colorSpec != null) {
            ResolvedPair cached = (ResolvedPair) this.cache.get(colorSpec);
            if (cached == null) {
                // On a miss each missing half keeps the caller's default, and both halves are
                // cached together under the spec.
                String[] parts = splitPair(colorSpec);
                if (parts[0] != null) {
                    defaultFirst = parseColor(parts[0]);
                }
                result[0] = defaultFirst;
                if (parts[1] != null) {
                    defaultSecond = parseColor(parts[1]);
                }
                result[1] = defaultSecond;
                // The key is the whole raw spec, so "a/b" and "#a/#b" are cached separately even
                // though they parse alike.
                this.cache.put(colorSpec, new ResolvedPair(result[0], result[1]));
            } else {
                // A slash-less spec only has a second value, so the first comes from this call's
                // default rather than from whoever cached it. For example, "000000" cached by the
                // text lookup with first -16777216 still yields first -1 for a foreground lookup.
                result[0] = colorSpec.indexOf(47) != -1 ? ResolvedPair.firstOf(cached) : defaultFirst;
                result[1] = ResolvedPair.secondOf(cached);
            }
        }
        return result;
    }

    /**
     * Fills next from the source, or clears it when the source is null, then swaps it with
     * current. Every field of next is rewritten on both paths, so nothing from the recycled
     * snapshot carries over.
     */
    public final void swapData() {
        if (this.source == null) {
            StyleData.resetData(this.next);
        } else {
            // Scalar fields and the row values come straight from the source; the three color
            // pairs go through the cache below.
            this.next.setFontStyle(FieldTags.FONT_STYLE.read(this.source));
            this.next.setBackgroundColor(FieldTags.BACKGROUND_COLOR.read(this.source));
            this.next.setLabel(FieldTags.LABEL.read(this.source));
            // bold follows SELECTED_FLAG, the same flag applyResult uses for selectedIndex.
            this.next.setBold(FieldTags.SELECTED_FLAG.read(this.source) != null && FieldTags.SELECTED_FLAG.read(this.source).booleanValue());
            this.next.readRow(this.source);
            // Foreground and background default to -1 for each half that the spec lacks, or for
            // both when there is no spec.
            int[] foreground = resolveColorPair(FieldTags.FOREGROUND_SPEC, -1, -1);
            this.next.setForegroundFirst(foreground[0]);
            this.next.setForegroundSecond(foreground[1]);
            int[] background = resolveColorPair(FieldTags.BACKGROUND_SPEC, -1, -1);
            this.next.setBackgroundFirst(background[0]);
            this.next.setBackgroundSecond(background[1]);
            int[] text = resolveColorPair(FieldTags.TEXT_COLOR_SPEC, -16777216, -1);
            this.next.setTextSecond(text[0]);
            this.next.setTextFirst(text[1]);
            String patternsValue = FieldTags.PATTERNS.read(this.source);
            if (patternsValue != null) {
                // Example: "a;b/P;c" ends as [a, c, b] with pattern "b"; with several marked
                // entries, pattern keeps the last one stripped.
                this.next.setPatterns(StringHelper.splitToVector(patternsValue, ";"));
                this.next.setPattern(null);
                // The entry is removed and re-added at the end, so later elements shift down. The
                // index steps back so the entry that followed it is checked next, and the moved
                // entry is checked again at the end without its suffix.
                for (int index = 0; index < this.next.getPatterns().size(); index++) {
                    String pattern = this.next.getPatterns().getItem(index);
                    if (isPatternSuffix(pattern)) {
                        this.next.setPattern(pattern.substring(0, pattern.length() - 2));
                        this.next.getPatterns().remove(pattern);
                        this.next.getPatterns().add(this.next.getPattern());
                        index--;
                    }
                }
            } else {
                this.next.setPatterns(null);
                this.next.setPattern(null);
            }
            String colorsValue = FieldTags.FOREGROUND_COLORS.read(this.source);
            if (colorsValue != null) {
                this.next.setForegroundColors(StringHelper.splitToVector(colorsValue, ";"));
                this.next.setFontName(null);
                // Same scheme for the foreground colors, with the stripped entry kept in fontName.
                for (int colorIndex = 0; colorIndex < this.next.getForegroundColors().size(); colorIndex++) {
                    String foregroundPattern = this.next.getForegroundColors().getItem(colorIndex);
                    if (isPatternSuffix(foregroundPattern)) {
                        this.next.setFontName(foregroundPattern.substring(0, foregroundPattern.length() - 2));
                        this.next.getForegroundColors().remove(foregroundPattern);
                        this.next.getForegroundColors().add(this.next.getFontName());
                        colorIndex--;
                    }
                }
            } else {
                this.next.setForegroundColors(null);
                this.next.setFontName(null);
            }
        }
        // The old current becomes next and is overwritten by the following swapData, so a
        // StyleData taken from current goes stale after one more rebuild.
        StyleData newCurrent = this.next;
        this.next = this.current;
        this.current = newCurrent;
    }
}
