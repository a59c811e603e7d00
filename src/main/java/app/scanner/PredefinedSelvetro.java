/*
 * Builds a read-only model from a JSON document: categories of named scanners with optional
 * "more_sectors" details, plus sectors with their industries and a sector filter code. Selectors,
 * locations, columns, filters, display filters and screener ids are built through per-instance
 * HashMap caches keyed by raw string, code or id, so equal keys across scanners share one object.
 * The caches are plain HashMaps with no locking. Columns whose id the column registry does not
 * know are logged and dropped.
 */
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

public class PredefinedSelvetro {
    /**
     * Unmodifiable and in document order; each entry is an inner Category bound to this instance's
     * caches.
     */
    public final List categories;
    public final Logger logger;
    public final Map nameValues = new HashMap();
    /**
     * Maps a selector string to its ConditionParcel, shared by every details block that names the
     * same selector.
     */
    public final Map selectorsByKey = new HashMap();
    public final Map locationsByKey = new HashMap();
    /**
     * Maps an Integer id to its ScreenerColumn; ids with no known column never get an entry.
     */
    public final Map columnsById = new HashMap();
    public final Map codeValuesByCode = new HashMap();
    public final Map screenerIds = new HashMap();
    public final String sectorFilterCode;
    public final List sectors;

    /**
     * Non-static so that its details and scanners can reach the enclosing instance's caches;
     * "name" and "scanners" are required.
     */
    public class Category {
        public final CategoryDetails details;
        public final String name;
        public final List scanners = new ArrayList();

        /**
         * Parses one scanner-style block; "locations", "columns" and "display_filters" must be
         * arrays, while "selector", "selectors" and "filters" may be absent.
         */
        public class CategoryDetails {
            public final List columns;
            public final List displayFilters;
            public final List filters;
            public final Boolean hasFactors;
            public final List locations;
            public final List selectors;

            public CategoryDetails(JSONObject json) throws JSONException {
                ArrayList selectorList = new ArrayList();
                // A non-empty single "selector" wins and "selectors" is then not read; with
                // neither, the list stays empty.
                String selector = json.optString("selector");
                if (CoreUtils.isNotEmpty(selector)) {
                    selectorList.add(PredefinedSelvetro.this.parseSelector(selector));
                } else {
                    JSONArray selectorArray = json.optJSONArray("selectors");
                    if (selectorArray != null) {
                        for (int i = 0; i < selectorArray.length(); i++) {
                            selectorList.add(PredefinedSelvetro.this.parseSelector(selectorArray.getString(i)));
                        }
                    }
                }
                this.selectors = Collections.unmodifiableList(selectorList);
                ArrayList locationList = new ArrayList();
                JSONArray locationArray = json.getJSONArray("locations");
                for (int i = 0; i < locationArray.length(); i++) {
                    locationList.add(PredefinedSelvetro.this.parseLocation(locationArray.getString(i)));
                }
                this.locations = Collections.unmodifiableList(locationList);
                ArrayList columnList = new ArrayList();
                JSONArray columnArray = json.getJSONArray("columns");
                for (int i = 0; i < columnArray.length(); i++) {
                    ScreenerColumn column = PredefinedSelvetro.this.parseColumn(columnArray.getJSONObject(i));
                    // Unknown column ids come back null and are left out, so the columns list can
                    // be shorter than the JSON array.
                    if (column != null) {
                        columnList.add(column);
                    }
                }
                this.columns = Collections.unmodifiableList(columnList);
                ArrayList filterList = new ArrayList();
                JSONArray filterArray = json.optJSONArray("filters");
                if (filterArray != null) {
                    for (int i = 0; i < filterArray.length(); i++) {
                        filterList.add(PredefinedSelvetro.this.parseFilter(filterArray.getJSONObject(i)));
                    }
                }
                this.filters = Collections.unmodifiableList(filterList);
                ArrayList displayFilterList = new ArrayList();
                JSONArray displayFilterArray = json.getJSONArray("display_filters");
                for (int i = 0; i < displayFilterArray.length(); i++) {
                    // Display filters here become ScreenerId values keyed by "id", unlike sector
                    // industries, which use NameValue.
                    displayFilterList.add(PredefinedSelvetro.this.parseScreenerId(displayFilterArray.getJSONObject(i)));
                }
                this.displayFilters = Collections.unmodifiableList(displayFilterList);
                // A missing has_factors gives false.
                this.hasFactors = json.optBoolean("has_factors");
            }
        }

        /**
         * A scanner entry: every details field parsed from the same object, plus a required name.
         */
        public class NamedScanner extends CategoryDetails {
            public final String name;

            public NamedScanner(JSONObject json) throws JSONException {
                super(json);
                this.name = json.getString("name");
            }
        }

        public Category(JSONObject json) throws JSONException {
            this.name = json.getString("name");
            JSONArray scannerArray = json.getJSONArray("scanners");
            for (int i = 0; i < scannerArray.length(); i++) {
                this.scanners.add(new NamedScanner(scannerArray.getJSONObject(i)));
            }
            JSONObject moreSectors = json.optJSONObject("more_sectors");
            // Null when the category has no "more_sectors" object.
            this.details = moreSectors != null ? new CategoryDetails(moreSectors) : null;
        }
    }

    /**
     * Has no equals override, so sharing comes from the code-keyed cache rather than from value
     * equality.
     */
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
            // Both parts must be non-null, which equals and hashCode below rely on.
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
                    // Equality and hash use only the key string, so two locations with the same
                    // text are equal.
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

    public class Sector {
        public final List industries;
        public final String name;
        public final String value;

        /**
         * Requires "name" and "value"; a missing "industries" array leaves industries empty.
         */
        public Sector(JSONObject json) throws JSONException {
            this.name = json.getString("name");
            this.value = json.getString("value");
            this.industries = new ArrayList();
            JSONArray industryArray = json.optJSONArray("industries");
            if (industryArray != null) {
                for (int i = 0; i < industryArray.length(); i++) {
                    this.industries.add(PredefinedSelvetro.this.parseDisplayFilter(industryArray.getJSONObject(i)));
                }
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj != null && getClass() == obj.getClass()) {
                    Sector sector = (Sector) obj;
                    // Industries are compared element by element using NameValue equality.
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

    public PredefinedSelvetro(JSONObject json, Logger logger) throws JSONException {
        // Assigned before any parsing, because createScreenerColumn logs while the categories are
        // built.
        this.logger = new PrefixedLogger(logger, "PredefinedSelvetroMetadata");
        ArrayList categoryList = new ArrayList();
        JSONArray categoryArray = json.getJSONArray("categories");
        for (int i = 0; i < categoryArray.length(); i++) {
            categoryList.add(new Category(categoryArray.getJSONObject(i)));
        }
        this.categories = Collections.unmodifiableList(categoryList);
        ArrayList sectorList = new ArrayList();
        JSONArray sectorArray = json.getJSONArray("sectors");
        for (int i = 0; i < sectorArray.length(); i++) {
            sectorList.add(new Sector(sectorArray.getJSONObject(i)));
        }
        this.sectors = Collections.unmodifiableList(sectorList);
        // A missing key fails the whole construction even after categories and sectors have
        // parsed.
        this.sectorFilterCode = json.getString("sector_filter_code");
    }

    /**
     * The key argument is not used; the result is built from code and value alone.
     */
    public static CodeValue newCodeValue(String code, String value, String ignoredKey) {
        return new CodeValue(code, value);
    }

    public final ScreenerColumn createScreenerColumn(int id, JSONObject json, Integer boxedId) {
        // An id with no registered column logs and returns null; computeIfAbsent stores nothing
        // for null, so the same id is looked up and logged again the next time it appears.
        WebAppColumnsDescriptorWrapper.ColumnDescriptor columnByHmdsId = WebAppColumnsDescriptorWrapper.getColumnByHmdsId(id);
        if (columnByHmdsId == null) {
            logger.err(".getOrCreateScreener column with ID " + id + " not found.");
            return null;
        }
        // Absent fields take the optX defaults: empty strings for both scanners and the factor,
        // false for use_asc, and 0 for factor_weight.
        return new ScreenerColumn(id, columnByHmdsId, json.optString("scanner_asc"), json.optString("scanner_desc"), Boolean.valueOf(json.optBoolean("use_asc")), json.optString("factor"), Integer.valueOf(json.optInt("factor_weight")));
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

    public final ScreenerColumn parseColumn(JSONObject json) throws JSONException {
        int id = json.getInt("id");
        // The first JSON object seen for an id defines the column; later objects with the same id
        // get that column unchanged.
        return (ScreenerColumn) columnsById.computeIfAbsent(id, (Function<Integer, ScreenerColumn>) boxedId -> createScreenerColumn(id, json, boxedId));
    }

    public final ScreenerId parseScreenerId(JSONObject json) throws JSONException {
        String id = json.getString("id");
        // Repeated display-filter ids resolve to one shared ScreenerId instance.
        return (ScreenerId) screenerIds.computeIfAbsent(id, (Function<String, ScreenerId>) key -> new ScreenerId(key));
    }

    public final CodeValue parseFilter(JSONObject json) throws JSONException {
        String code = json.getString("code");
        String value = json.getString("value");
        // Keyed by code only: after {"code":"X","value":"1"}, a later {"code":"X","value":"2"}
        // returns the first CodeValue, whose value is "1".
        return (CodeValue) codeValuesByCode.computeIfAbsent(code, (Function<String, CodeValue>) key -> newCodeValue(code, value, key));
    }

    public final NameValue parseDisplayFilter(JSONObject json) throws JSONException {
        String name = json.getString("name");
        String value = json.getString("value");
        // Keyed by name only, so a repeated name keeps the value from its first occurrence.
        return (NameValue) nameValues.computeIfAbsent(name, (Function<String, NameValue>) key -> newNameValue(name, value, key));
    }

    public final SelectorKey parseLocation(final String location) {
        // Equal location strings return the same SelectorKey instance.
        return (SelectorKey) locationsByKey.computeIfAbsent(location, (Function<String, SelectorKey>) key -> newLocation(location, key));
    }

    public final ConditionParcel parseSelector(final String selector) {
        // Equal selector strings share one ConditionParcel instance.
        return (ConditionParcel) selectorsByKey.computeIfAbsent(selector, (Function<String, ConditionParcel>) key -> newSelector(selector, key));
    }
}
