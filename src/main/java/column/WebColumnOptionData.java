/*
 * Parses option strings from the column JSON into typed entries with an optional value, and offers
 * lookups by type that the descriptor wrapper uses to find server sorting, order-mask and sort
 * options.
 */
package column;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import utils.MessageUtils;

public class WebColumnOptionData {
    public final Type type;
    public String value;

    public WebColumnOptionData(Type type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * options must not be null; parseOptions never returns null, so lists it built are fine.
     */
    public static boolean containsOption(List<WebColumnOptionData> options, Type type) {
        return findOption(options, type) != null;
    }

    /**
     * Returns the first entry of the given type in list order, or null when there is none.
     */
    public static WebColumnOptionData findOption(List<WebColumnOptionData> options, Type type) {
        Iterator optionIterator = options.iterator();

        WebColumnOptionData optionData;
        do {
            if (!optionIterator.hasNext()) {
                return null;
            }

            optionData = (WebColumnOptionData)optionIterator.next();
        } while(optionData.getType() != type);

        return optionData;
    }

    /**
     * Selects by enum name containing "SORT", so it picks the seven SORT_ types plus
     * SERVER_SORTING, SLOW_SORTING and SERVER_ABS_SORTING.
     */
    public static List<WebColumnOptionData> getSortOptions(List<WebColumnOptionData> options) {
        List<WebColumnOptionData> result = new ArrayList();
        Iterator optionIterator = options.iterator();

        while(optionIterator.hasNext()) {
            WebColumnOptionData option = (WebColumnOptionData)optionIterator.next();
            if (option.getType().name().contains("SORT")) {
                result.add(option);
            }
        }

        return result;
    }

    public static List<WebColumnOptionData> parseOptions(JSONArray array) throws JSONException {
        List<WebColumnOptionData> options = new ArrayList(1);
        if (array != null) {
            for(int i = 0; i < array.length(); ++i) {
                String optionId = array.getString(i);

                try {
                    String value = null;
                    // "WIDTH:120" gives type WIDTH with value "120"; "WIDTH:1:2" keeps only "1";
                    // "WIDTH:" gives value null because split drops the trailing empty piece.
                    if (optionId.contains(":")) {
                        String[] parts = optionId.split(":");
                        optionId = parts.length > 0 ? parts[0] : "";
                        value = parts.length > 1 ? parts[1] : null;
                    }

                    // getById returns null for an unknown name, so such options are dropped
                    // without a warning.
                    Type type = Type.getById(optionId);
                    if (type != null) {
                        options.add(new WebColumnOptionData(type, value));
                    }
                } catch (IllegalArgumentException e) {
                    MessageUtils.logWarning(String.format("WebAppColumnsDescriptorWrapper.Options.parse: unhandled option \"%s\"", optionId));
                }
            }
        }

        return options;
    }

    public Type getType() {
        return this.type;
    }

    public String getValue() {
        return this.value;
    }

    public static enum Type {
        SORT_PRICE_CAST("SORT_PRICE_CAST"),
        SORT_EXT_FIELDS("SORT_EXT_FIELDS"),
        SORT_DOUBLE("SORT_DOUBLE"),
        SORT_PCT("SORT_PCT"),
        SORT_LEX("SORT_LEX"),
        SORT_DATE("SORT_DATE"),
        SORT_VOLUME("SORT_VOLUME"),
        SERVER_SORTING("SERVER_SORTING"),
        NARROW("NARROW"),
        NORMAL("NORMAL"),
        WIDE("WIDE"),
        ORDER_MASK("ORDER_MASK"),
        WIDTH("WIDTH"),
        SLOW_SORTING("SLOW_SORTING"),
        SERVER_ABS_SORTING("SERVER_ABS_SORTING");

        private final String m_id;

        private Type(String id) {
            this.m_id = id;
        }

        /**
         * Linear match of id against each constant's string ID, returning null when none matches.
         */
        public static Type getById(String id) {
            return Arrays.stream(values()).filter((type) -> {
                return CoreUtils.stringsEqual(id, type.m_id);
            }).findFirst().orElse(null);
        }

        public String id() {
            return this.m_id;
        }
    }
}
