package app.scanner;

import column.WebAppColumnsDescriptorWrapper;
import scanner.ConditionParcel;

import text.CoreUtils;
import text.Logger;

import utils.PrefixedLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses screener metadata JSON. Selectors, locations, columns, filters and ids are interned per
 * key, so the same key returns the same shared object.
 */
public class PredefinedSelvetro {
    public final List categories;
    public final Logger logger;
    public final Map nameValues = new HashMap();
    public final Map selectorsByKey = new HashMap();
    public final Map locationsByKey = new HashMap();
    public final Map columnsById = new HashMap();
    public final Map codeValuesByCode = new HashMap();
    public final Map screenerIds = new HashMap();
    public final String sectorFilterCode;
    public final List sectors;

    public class Category {
        public final CategoryDetails details;
        public final String name;
        public final List scanners = new ArrayList();

        public class CategoryDetails {
            public final List columns;
            public final List displayFilters;
            public final List filters;
            public final Boolean hasFactors;
            public final List locations;
            public final List selectors;

            /**
             * The single "selector" takes precedence over the "selectors" array. "locations",
             * "columns" and "display_filters" are required and throw when missing; "filters" is
             * optional. All resulting lists are unmodifiable.
             */
            public CategoryDetails(JSONObject jSONObject) throws JSONException {
                ArrayList arrayList = new ArrayList();
                String optString = jSONObject.optString("selector");
                if (CoreUtils.isNotEmpty(optString)) {
                    arrayList.add(PredefinedSelvetro.this.parseSelector(optString));
                } else {
                    JSONArray optJSONArray = jSONObject.optJSONArray("selectors");
                    if (optJSONArray != null) {
                        for (int i = 0; i < optJSONArray.length(); i++) {
                            arrayList.add(PredefinedSelvetro.this.parseSelector(optJSONArray.getString(i)));
                        }
                    }
                }
                this.selectors = Collections.unmodifiableList(arrayList);
                ArrayList arrayList2 = new ArrayList();
                JSONArray jSONArray = jSONObject.getJSONArray("locations");
                for (int i = 0; i < jSONArray.length(); i++) {
                    arrayList2.add(PredefinedSelvetro.this.parseLocation(jSONArray.getString(i)));
                }
                this.locations = Collections.unmodifiableList(arrayList2);
                ArrayList arrayList3 = new ArrayList();
                JSONArray jSONArray2 = jSONObject.getJSONArray("columns");
                for (int i = 0; i < jSONArray2.length(); i++) {
                    // A column whose id is unknown yields null and is left out of the list.
                    ScreenerColumn column = PredefinedSelvetro.this.parseColumn(jSONArray2.getJSONObject(i));
                    if (column != null) {
                        arrayList3.add(column);
                    }
                }
                this.columns = Collections.unmodifiableList(arrayList3);
                ArrayList arrayList4 = new ArrayList();
                JSONArray optJSONArray2 = jSONObject.optJSONArray("filters");
                if (optJSONArray2 != null) {
                    for (int i = 0; i < optJSONArray2.length(); i++) {
                        arrayList4.add(PredefinedSelvetro.this.parseFilter(optJSONArray2.getJSONObject(i)));
                    }
                }
                this.filters = Collections.unmodifiableList(arrayList4);
                ArrayList arrayList5 = new ArrayList();
                JSONArray jSONArray3 = jSONObject.getJSONArray("display_filters");
                for (int i = 0; i < jSONArray3.length(); i++) {
                    arrayList5.add(PredefinedSelvetro.this.parseScreenerId(jSONArray3.getJSONObject(i)));
                }
                this.displayFilters = Collections.unmodifiableList(arrayList5);
                // A missing "has_factors" gives false, never null.
                this.hasFactors = jSONObject.optBoolean("has_factors");
            }
        }

        public class NamedScanner extends CategoryDetails {
            public final String name;

            public NamedScanner(JSONObject jSONObject) throws JSONException {
                super(jSONObject);
                this.name = jSONObject.getString("name");
            }
        }

        /**
         * Each scanner carries its own full details. The optional "more_sectors" object gives
         * details, otherwise details is null.
         */
        public Category(JSONObject jSONObject) throws JSONException {
            this.name = jSONObject.getString("name");
            JSONArray jSONArray = jSONObject.getJSONArray("scanners");
            for (int i = 0; i < jSONArray.length(); i++) {
                this.scanners.add(new NamedScanner(jSONArray.getJSONObject(i)));
            }
            JSONObject optJSONObject = jSONObject.optJSONObject("more_sectors");
            this.details = optJSONObject != null ? new CategoryDetails(optJSONObject) : null;
        }
    }

    public static class CodeValue {
        public final String code;
        public final String value;

        public CodeValue(String code, String value) {
            this.code = code;
            this.value = value;
        }
    }

    public static class NameValue {
        public final String name;
        public final String value;

        public NameValue(String name, String value) {
            // Both fields must be non-null; equality and the hash use both.
            this.name = Objects.requireNonNull(name);
            this.value = Objects.requireNonNull(value);
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj != null && getClass() == obj.getClass()) {
                    NameValue nameValue = (NameValue) obj;
                    return this.name.equals(nameValue.name) && this.value.equals(nameValue.value);
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.name, this.value);
        }
    }

    public static class ScreenerColumn extends ColumnDescriptorBase {
        public final String factor;
        public final Integer factorWeight;

        public ScreenerColumn(int id, WebAppColumnsDescriptorWrapper.ColumnDescriptor column, String ascScanner, String descScanner, Boolean useAsc, String factor, Integer factorWeight) {
            super(id, column, ascScanner, descScanner, useAsc);
            this.factor = factor;
            this.factorWeight = factorWeight;
        }
    }

    public static class ScreenerId {
        public final String id;

        public ScreenerId(String id) {
            this.id = id;
        }
    }

    public static class SelectorKey {
        public final String key;

        public SelectorKey(String key) {
            this.key = key;
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj != null && getClass() == obj.getClass()) {
                    return this.key.equals(((SelectorKey) obj).key);
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.key);
        }
    }

    /**
     * Equality includes the industries list, whose entries are shared NameValue instances.
     */
    public class Sector {
        public final List industries;
        public final String name;
        public final String value;

        public Sector(JSONObject jSONObject) throws JSONException {
            this.name = jSONObject.getString("name");
            this.value = jSONObject.getString("value");
            this.industries = new ArrayList();
            JSONArray optJSONArray = jSONObject.optJSONArray("industries");
            if (optJSONArray != null) {
                for (int i = 0; i < optJSONArray.length(); i++) {
                    this.industries.add(PredefinedSelvetro.this.parseDisplayFilter(optJSONArray.getJSONObject(i)));
                }
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj != null && getClass() == obj.getClass()) {
                    Sector sector = (Sector) obj;
                    return this.name.equals(sector.name) && this.value.equals(sector.value) && this.industries.equals(sector.industries);
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.name, this.value, this.industries);
        }
    }

    /**
     * "categories", "sectors" and "sector_filter_code" are required; a missing one throws
     * JSONException.
     */
    public PredefinedSelvetro(JSONObject jSONObject, Logger logger) throws JSONException {
        this.logger = new PrefixedLogger(logger, "PredefinedSelvetroMetadata");
        ArrayList arrayList = new ArrayList();
        JSONArray jSONArray = jSONObject.getJSONArray("categories");
        for (int i = 0; i < jSONArray.length(); i++) {
            arrayList.add(new Category(jSONArray.getJSONObject(i)));
        }
        this.categories = Collections.unmodifiableList(arrayList);
        ArrayList arrayList2 = new ArrayList();
        JSONArray jSONArray2 = jSONObject.getJSONArray("sectors");
        for (int i = 0; i < jSONArray2.length(); i++) {
            arrayList2.add(new Sector(jSONArray2.getJSONObject(i)));
        }
        this.sectors = Collections.unmodifiableList(arrayList2);
        this.sectorFilterCode = jSONObject.getString("sector_filter_code");
    }

    /**
     * The third argument is ignored.
     */
    public static CodeValue newCodeValue(String code, String value, String ignoredKey) {
        return new CodeValue(code, value);
    }

    public final ScreenerColumn createScreenerColumn(int i, JSONObject jSONObject, Integer num) {
        WebAppColumnsDescriptorWrapper.ColumnDescriptor columnByHmdsId = WebAppColumnsDescriptorWrapper.getColumnByHmdsId(i);
        if (columnByHmdsId == null) {
            logger.err(".getOrCreateScreener column with ID " + i + " not found.");
            return null;
        }
        return new ScreenerColumn(i, columnByHmdsId, jSONObject.optString("scanner_asc"), jSONObject.optString("scanner_desc"), Boolean.valueOf(jSONObject.optBoolean("use_asc")), jSONObject.optString("factor"), Integer.valueOf(jSONObject.optInt("factor_weight")));
    }

    public static NameValue newNameValue(String name, String value, String ignoredKey) {
        return new NameValue(name, value);
    }

    public static SelectorKey newLocation(String location, String ignoredKey) {
        return new SelectorKey(location);
    }

    public static ConditionParcel newSelector(String selector, String ignoredKey) {
        return new ConditionParcel(selector);
    }

    public final ScreenerColumn parseColumn(JSONObject jSONObject) throws JSONException {
        int i = jSONObject.getInt("id");
        // The first JSON seen for an id defines the column. When the lookup fails, null is
        // returned, computeIfAbsent stores nothing, and a later call retries.
        return (ScreenerColumn) columnsById.computeIfAbsent(i, (Function<Integer, ScreenerColumn>) num -> createScreenerColumn(i, jSONObject, num));
    }

    public final ScreenerId parseScreenerId(JSONObject jSONObject) throws JSONException {
        String string = jSONObject.getString("id");
        return (ScreenerId) screenerIds.computeIfAbsent(string, (Function<String, ScreenerId>) key -> new ScreenerId(key));
    }

    public final CodeValue parseFilter(JSONObject jSONObject) throws JSONException {
        String string = jSONObject.getString("code");
        String string2 = jSONObject.getString("value");
        // Keyed by code only: a later entry with the same code but a different value gets the
        // first value.
        return (CodeValue) codeValuesByCode.computeIfAbsent(string, (Function<String, CodeValue>) key -> newCodeValue(string, string2, key));
    }

    public final NameValue parseDisplayFilter(JSONObject jSONObject) throws JSONException {
        String string = jSONObject.getString("name");
        String string2 = jSONObject.getString("value");
        // Keyed by name only, so the first value seen for a name wins.
        return (NameValue) nameValues.computeIfAbsent(string, (Function<String, NameValue>) key -> newNameValue(string, string2, key));
    }

    public final SelectorKey parseLocation(final String str) {
        return (SelectorKey) locationsByKey.computeIfAbsent(str, (Function<String, SelectorKey>) key -> newLocation(str, key));
    }

    public final ConditionParcel parseSelector(final String str) {
        return (ConditionParcel) selectorsByKey.computeIfAbsent(str, (Function<String, ConditionParcel>) key -> newSelector(str, key));
    }
}
