/*
 * Parses a JSON description of table columns and their fields into lookup maps, kept in one static
 * instance for the rest of the program. The constructor reads "fields" first so that each entry of
 * "columns" can resolve its field IDs against fieldsById, then loads legacy key renames, per-table
 * default columns and per-security-type market data columns. ColumnDescriptor sorts its fields
 * into order-mask and plain lists by their options, FieldDescriptor holds a field's tag, mask ID,
 * rules and options, and DisplayRules turns rule strings into enum values and derives a column's
 * gravity. The static lookups read the instance set by initialize and return null or false until
 * it has succeeded.
 */
package column;

import control.Control;

import text.CoreUtils;

import app.contract2.SecType;

import app.shared.columnchooser.ColumnDefaults;

import column.WebColumnOptionData.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zalbevio.PortfolioSortOption;

import utils.MessageUtils;

public class WebAppColumnsDescriptorWrapper {
    public static List<String> specialFieldIds = new ArrayList(Arrays.asList("OPTION_EXERCISE_ZIG_ZAG", "LAST_PRICE_TICK"));

    /**
     * Filled by the DisplayRules enum constructor, one entry per constant keyed by its JSON ID,
     * and read by DisplayRules.parse to turn rule strings into constants.
     */
    public static Map<String, DisplayRules> displayRulesById = new HashMap();
    /**
     * Set only by initialize, and only when parsing succeeds, so static lookups must cope with it
     * being null.
     */
    public static WebAppColumnsDescriptorWrapper instance;

    public final Map<String, ColumnDescriptor> columnsById = new HashMap();
    /**
     * Holds only columns whose JSON carried "hmds_col_id"; the others are reachable by ID alone.
     */
    public final Map<Integer, ColumnDescriptor> columnsByHmdsId = new HashMap();
    public final Map<String, FieldDescriptor> fieldsById = new HashMap();
    /**
     * Fix tags of fields that belong to columns flagged "one_time_session"; containsSessionFixTag
     * reads it.
     */
    public final Set<Integer> fixTags = new HashSet();
    /**
     * Keyed by fix tag, so when two fields share a tag the one later in the JSON wins, here and in
     * maskIdByFixTag; a field without "fix_tag" is stored under 0.
     */
    public final Map<Integer, String> idByFixTag = new HashMap();
    public final Map<Integer, Integer> maskIdByFixTag = new HashMap();
    public final Map<String, String> legacyKeys = new HashMap();
    public final Map<String, List<String>> defaultColumnsByTable = new HashMap();
    /**
     * Keyed both by secType codes and by underlying IDs, which loadDefaultMdColumns writes into
     * the same map.
     */
    public final Map<String, List<String>> mdColumnsByKey = new HashMap();
    public final Map<String, String> underlyingIdBySecType = new HashMap();

    /**
     * A missing "fields" or "columns" array, or a column without "id", throws JSONException out of
     * the constructor; initialize catches it. Fields are parsed before columns because column
     * field IDs are resolved against fieldsById.
     */
    public WebAppColumnsDescriptorWrapper(String jsonData) throws JSONException {
        JSONObject root = new JSONObject(jsonData);
        JSONArray fields = root.getJSONArray("fields");

        for(int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            // Missing "fix_tag" or "mask_id" become 0 through optInt, and missing rules or options
            // become empty lists.
            FieldDescriptor fieldDescriptor = new FieldDescriptor(field.optString("id"), field.optInt("fix_tag"), field.optInt("mask_id"), WebAppColumnsDescriptorWrapper.DisplayRules.parse(field.optJSONArray("display_rules")), WebColumnOptionData.parseOptions(field.optJSONArray("options")));
            // A repeated field ID replaces the earlier descriptor.
            this.fieldsById.put(fieldDescriptor.getId(), fieldDescriptor);
            this.idByFixTag.put(fieldDescriptor.getFixTag(), fieldDescriptor.getId());
            this.maskIdByFixTag.put(fieldDescriptor.getFixTag(), fieldDescriptor.getMaskId());
        }

        JSONArray columns = root.getJSONArray("columns");

        for(int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            // The short name may be a JSON array or a plain string; the raw value goes to
            // parseNames, which handles both.
            Object shortName = column.has("display_name_short") ? column.get("display_name_short") : null;
            // Integer.MIN_VALUE marks a missing "hmds_col_id"
            int hmdsColId = column.optInt("hmds_col_id", Integer.MIN_VALUE);
            // The ternary turns the missing-value sentinel into null, so getHmdsColId is null
            // rather than Integer.MIN_VALUE for such columns.
            ColumnDescriptor columnDescriptor = new ColumnDescriptor(column.getString("id"), hmdsColId > Integer.MIN_VALUE ? hmdsColId : null, column.optString("description"), column.optString("display_name"), shortName, WebAppColumnsDescriptorWrapper.DisplayRules.parse(column.optJSONArray("display_rules")), WebColumnOptionData.parseOptions(column.optJSONArray("options")), column.optString("server_sort_key"), column.optString("SSO"), column.optBoolean("one_time_session"), column.optString("version"));
            // Columns with a server sorting option register a PortfolioSortOption; its key is the
            // column ID when the cache manager reports fast options and the server sort key
            // otherwise, and nothing is registered while it reports null.
            if (WebColumnOptionData.containsOption(columnDescriptor.getSortOptions(), Type.SERVER_SORTING)) {
                Boolean isFastOptions = Control.getInstance().getCacheManager().isFastOptions();
                if (isFastOptions != null) {
                    PortfolioSortOption.getOrCreate(isFastOptions ? columnDescriptor.getId() : columnDescriptor.getServerSortKey(), columnDescriptor.getDisplayName());
                }
            }

            JSONArray sortingFieldIds = column.optJSONArray("sorting_fields");
            List<FieldDescriptor> sortingFields = new ArrayList();
            JSONArray fieldIds;
            String key;
            FieldDescriptor field;
            int j;
            // Unknown sorting field IDs are logged and skipped, so the list holds only fields
            // defined in "fields".
            if (sortingFieldIds != null) {
                for(j = 0; j < sortingFieldIds.length(); ++j) {
                    key = sortingFieldIds.getString(j);
                    field = this.fieldsById.get(key);
                    if (field != null) {
                        sortingFields.add(field);
                    } else {
                        MessageUtils.logError(String.format("WebAppColumnsDescriptorWrapper: not found sorting field ID=\"%s\" defined in column description\"%s\"", key, column));
                    }
                }
            }

            fieldIds = column.optJSONArray("fields");
            List<FieldDescriptor> fieldsContainedInColumn = new ArrayList();
            // A column without a "fields" array is logged and left out of every map; one whose
            // array is empty, or whose IDs all fail to resolve, is still registered with no
            // fields.
            if (fieldIds != null) {
                for(j = 0; j < fieldIds.length(); ++j) {
                    key = fieldIds.getString(j);
                    field = this.fieldsById.get(key);
                    if (field != null) {
                        fieldsContainedInColumn.add(field);
                    } else {
                        MessageUtils.logError(String.format("WebAppColumnsDescriptorWrapper: not found field ID=\"%s\" defined in column description\"%s\"", key, column));
                    }
                }

                // Attaches both lists to the descriptor and splits its fields into order-mask and
                // plain lists; a column dropped in the else branch never receives its sorting
                // fields.
                ColumnDescriptor.setFieldLists(columnDescriptor, fieldsContainedInColumn, sortingFields);
                // Only columns flagged one_time_session contribute their fields' tags to fixTags.
                if (columnDescriptor.isOneTimeSession()) {
                    Iterator fieldIterator = fieldsContainedInColumn.iterator();

                    while(fieldIterator.hasNext()) {
                        FieldDescriptor fieldDescriptor = (FieldDescriptor)fieldIterator.next();
                        this.fixTags.add(fieldDescriptor.getFixTag());
                    }
                }

                // A later column with the same ID replaces the earlier one in columnsById, and
                // likewise for a shared hmds ID.
                this.columnsById.put(columnDescriptor.getId(), columnDescriptor);
                if (columnDescriptor.getHmdsColId() != null) {
                    this.columnsByHmdsId.put(columnDescriptor.getHmdsColId(), columnDescriptor);
                }
            } else {
                MessageUtils.logError(String.format("WebAppColumnsDescriptorWrapper: Exclude column which doesn't have field. Column ID = %s; Name = %s", columnDescriptor.getId(), columnDescriptor.getDisplayName()));
            }
        }

        // Each loader skips its section when absent, but a malformed entry inside one throws and
        // aborts construction.
        this.loadLegacyKeys(root);
        this.loadDefaultColumns(root);
        this.loadDefaultMdColumns(root);
    }

    public static Map<String, DisplayRules> getDisplayRulesById() {
        return displayRulesById;
    }

    /**
     * Same result as splitNames, including null for null input.
     */
    public static List<String> parseNames(Object names) {
        return (List) splitNames(names);
    }

    public static ColumnDescriptor getColumnByHmdsId(int hmdsId) {
        WebAppColumnsDescriptorWrapper wrapper = getInstance();
        return wrapper != null ? wrapper.columnsByHmdsId.get(hmdsId) : null;
    }

    /**
     * Any failure, from malformed JSON to an error in a descriptor constructor, is logged and the
     * previous instance stays in place, because the field is assigned only after the constructor
     * returns.
     */
    public static void initialize(String jsonData) {
        try {
            instance = new WebAppColumnsDescriptorWrapper(jsonData);
        } catch (Throwable e) {
            MessageUtils.logErrorWithCause("WebAppColumnsDescriptorWrapper.initialize failed", e);
        }

    }

    public static WebAppColumnsDescriptorWrapper getInstance() {
        return instance;
    }

    /**
     * Looks the ID up among column IDs, not field IDs, and gives false for an empty ID, no
     * instance or no columns.
     */
    public static boolean hasFieldId(String fieldId) {
        if (CoreUtils.isEmpty(fieldId)) {
            return false;
        } else {
            WebAppColumnsDescriptorWrapper instance = getInstance();
            Map<String, ColumnDescriptor> columnsById = instance != null ? instance.getColumnsById() : null;
            return !CoreUtils.isEmptyMap(columnsById) ? columnsById.containsKey(fieldId) : false;
        }
    }

    /**
     * contractType must not be null; a list stored under its code counts even if it is empty.
     */
    public static boolean hasMdColumns(SecType contractType) {
        WebAppColumnsDescriptorWrapper instance = getInstance();
        return instance != null ? instance.getMdColumns(contractType.getCode()) != null : false;
    }

    /**
     * A JSON array keeps only non-empty strings, and an element that fails to read logs and
     * returns what was collected so far. Anything else goes through toString, is trimmed and split
     * on ";": " A;B " gives [A, B] and "A;;B" gives [A, , B].
     */
    public static List<String> splitNames(Object names) {
        if (names == null) {
            return null;
        } else {
            List<String> result = new ArrayList();
            if (names instanceof JSONArray) {
                try {
                    JSONArray array = (JSONArray)names;

                    for(int i = 0; i < array.length(); ++i) {
                        String name = array.getString(i);
                        if (CoreUtils.isNotEmpty(name)) {
                            result.add(name);
                        }
                    }
                } catch (Exception e) {
                    MessageUtils.logErrorWithCause("findShortestName failed", e);
                }
            } else {
                // split drops trailing empty pieces, so "A;B;" gives [A, B].
                result.addAll(Arrays.asList(names.toString().trim().split(";")));
            }

            return result;
        }
    }

    public Map<String, ColumnDescriptor> getColumnsById() {
        return this.columnsById;
    }

    public String getLegacyKey(String key) {
        return this.legacyKeys.get(key);
    }

    public FieldDescriptor getField(String fieldId) {
        return this.fieldsById.get(fieldId);
    }

    public String getIdByFixTag(Integer fixTag) {
        return this.idByFixTag.get(fixTag);
    }

    /**
     * Linear scan in HashMap order returning the first field with this mask ID, so with duplicate
     * mask IDs which ID comes back is not defined; null when none matches.
     */
    public String findIdByMaskId(Integer maskId) {
        Iterator fieldIterator = this.fieldsById.values().iterator();

        FieldDescriptor field;
        do {
            if (!fieldIterator.hasNext()) {
                return null;
            }

            field = (FieldDescriptor)fieldIterator.next();
        } while(FieldDescriptor.maskIdOf(field) != maskId);

        return field.getId();
    }

    public Integer getMaskIdByFixTag(int fixTag) {
        return this.maskIdByFixTag.get(fixTag);
    }

    public boolean containsFixTag(Integer fixTag) {
        return this.idByFixTag.containsKey(fixTag);
    }

    /**
     * Covers only tags from one-time-session columns, while containsFixTag covers every parsed
     * field.
     */
    public boolean containsSessionFixTag(Integer fixTag) {
        return this.fixTags.contains(fixTag);
    }

    public List<String> getMdColumns(String key) {
        return (List)this.mdColumnsByKey.get(key);
    }

    /**
     * Each entry needs "table" and "columns", else JSONException aborts construction; elements are
     * stored via toString, so numbers become strings, and a repeated table replaces the earlier
     * list.
     */
    public final void loadDefaultColumns(JSONObject root) throws JSONException {
        JSONArray defaultColumns = root.optJSONArray("default_columns");
        if (defaultColumns != null) {
            for(int i = 0; i < defaultColumns.length(); ++i) {
                JSONObject defaultColumn = (JSONObject)defaultColumns.get(i);
                JSONArray columns = defaultColumn.getJSONArray("columns");
                List<String> columnsIds = new ArrayList();

                for(int j = 0; j < columns.length(); ++j) {
                    Object name = columns.get(j);
                    if (name != null) {
                        columnsIds.add(name.toString());
                    }
                }

                String table = defaultColumn.getString("table");
                this.defaultColumnsByTable.put(table, columnsIds);
            }

        }
    }

    /**
     * Stores "columns" under "secType"; when the entry also has a non-empty "underlying" array and
     * a non-empty "underlyingId", that array goes into the same map under underlyingId and the
     * secType is linked to it. For secType "S", underlyingId "U" and underlying ["X"],
     * mdColumnsByKey gets S and U entries and underlyingIdBySecType gets S to U.
     */
    public final void loadDefaultMdColumns(JSONObject root) throws JSONException {
        JSONArray defaultMdColumns = root.optJSONArray("default_md_columns");
        if (defaultMdColumns != null) {
            for(int i = 0; i < defaultMdColumns.length(); ++i) {
                JSONObject defaultMdColumn = (JSONObject)defaultMdColumns.get(i);
                JSONArray columns = defaultMdColumn.getJSONArray("columns");
                List<String> columnsIds = new ArrayList();

                for(int j = 0; j < columns.length(); ++j) {
                    Object column = columns.get(j);
                    if (column != null) {
                        columnsIds.add(column.toString());
                    }
                }

                String name = defaultMdColumn.getString("secType");
                List<String> expandedColumns;
                this.mdColumnsByKey.put(name, columnsIds);


                JSONArray underlyingColumns = defaultMdColumn.optJSONArray("underlying");
                if (underlyingColumns != null) {
                    expandedColumns = new ArrayList(underlyingColumns.length());

                    for(int j = 0; j < underlyingColumns.length(); ++j) {
                        expandedColumns.add(underlyingColumns.getString(j));
                    }
                } else {
                    expandedColumns = null;
                }

                // With no "underlyingId" or no underlying columns, neither the extra list nor the
                // link is stored.
                String underlyingId = defaultMdColumn.optString("underlyingId");
                if (CoreUtils.isNotEmpty(underlyingId) && MessageUtils.isNotEmptyCollection(expandedColumns)) {
                    this.mdColumnsByKey.put(underlyingId, expandedColumns);
                    this.underlyingIdBySecType.put(name, underlyingId);
                }
            }

        }
    }

    /**
     * Copies each key of "legacy_keys" with its value read as a string; the keys are then served
     * by getLegacyKey.
     */
    public final void loadLegacyKeys(JSONObject root) throws JSONException {
        JSONObject legacyKeys = root.optJSONObject("legacy_keys");
        if (legacyKeys != null) {
            JSONArray names = legacyKeys.names();
            // names() is null for an empty object
            if (names == null) {
                return;
            }

            for(int i = 0; i < names.length(); ++i) {
                String from = names.getString(i);
                String to = legacyKeys.optString(from);
                this.legacyKeys.put(from, to);
            }
        }

    }

    public String getUnderlyingId(String secType) {
        return this.underlyingIdBySecType.get(secType);
    }

    public List<String> getDefaultColumns(String table) {
        return (List)this.defaultColumnsByTable.get(table);
    }

    /**
     * Built once per JSON column; its field lists start empty and are filled by setFieldLists,
     * while gravity and sort options are fixed at construction.
     */
    public static class ColumnDescriptor {
        public final String id;
        public final Integer hmdsColId;
        public final String description;
        public final String displayName;
        public final List<String> shortNames;
        public final List<DisplayRules> displayRules;
        public final List<WebColumnOptionData> options;
        public final int gravity;
        public final List<WebColumnOptionData> sortOptions;
        public final String serverSortKey;
        public final String sso;
        public final boolean oneTimeSession;
        public final List<FieldDescriptor> sortingFields;
        public final List<FieldDescriptor> fields;
        public final List<FieldDescriptor> plainFields;
        public final List<FieldDescriptor> orderMaskFields;
        public final String version;

        public ColumnDescriptor(String id, Integer hmdsColId, String description, String displayName, Object shortNames, List<DisplayRules> displayRules, List<WebColumnOptionData> options, String serverSortKey, String sso, boolean oneTimeSession, String version) {
            this.sortingFields = new ArrayList(1);
            this.fields = new ArrayList(1);
            this.plainFields = new ArrayList();
            this.orderMaskFields = new ArrayList();
            this.id = id;
            this.hmdsColId = hmdsColId;
            this.description = description;
            this.displayName = displayName;
            this.shortNames = WebAppColumnsDescriptorWrapper.parseNames(shortNames);
            this.displayRules = displayRules;
            this.options = options;
            // Runs mid-construction, so isInstrumentDescriptor sees only the members assigned
            // above, with the field lists still empty; moving assignments below this line changes
            // what it sees.
            this.gravity = WebAppColumnsDescriptorWrapper.DisplayRules.computeGravity(displayRules, this.isShownInChooser());
            this.sortOptions = WebColumnOptionData.getSortOptions(options);
            this.serverSortKey = serverSortKey;
            this.sso = sso;
            this.oneTimeSession = oneTimeSession;
            this.version = version;
        }

        public static void setFieldLists(ColumnDescriptor columnDescriptor, List<FieldDescriptor> fields, List<FieldDescriptor> sortingFields) {
            columnDescriptor.addFieldLists(fields, sortingFields);
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public List<String> getShortNames() {
            return this.shortNames;
        }

        public List<DisplayRules> getDisplayRules() {
            return this.displayRules;
        }

        public List<FieldDescriptor> getFields() {
            return this.fields;
        }

        public List<FieldDescriptor> getOrderMaskFields() {
            return this.orderMaskFields;
        }

        public List<FieldDescriptor> getPlainFields() {
            return this.plainFields;
        }

        public int getGravity() {
            return this.gravity;
        }

        public Integer getHmdsColId() {
            return this.hmdsColId;
        }

        public String getId() {
            return this.id;
        }

        public final boolean isShownInChooser() {
            return ColumnDefaults.isInstrumentDescriptor(this);
        }

        public boolean isOneTimeSession() {
            return this.oneTimeSession;
        }

        public List<WebColumnOptionData> getOptions() {
            return this.options;
        }

        public String getServerSortKey() {
            return this.serverSortKey;
        }

        /**
         * Appends rather than replaces, so a second call would duplicate entries. Each field lands
         * in exactly one of orderMaskFields or plainFields: one carrying an ORDER_MASK option goes
         * to the first, every other field to the second.
         */
        public final void addFieldLists(List<FieldDescriptor> fields, List<FieldDescriptor> sortingFields) {
            this.fields.addAll(fields);
            this.sortingFields.addAll(sortingFields);
            Iterator fieldIterator = fields.iterator();

            while(fieldIterator.hasNext()) {
                FieldDescriptor fieldDescriptor = (FieldDescriptor)fieldIterator.next();
                if (WebColumnOptionData.containsOption(fieldDescriptor.getOptions(), Type.ORDER_MASK)) {
                    this.orderMaskFields.add(fieldDescriptor);
                } else {
                    this.plainFields.add(fieldDescriptor);
                }
            }

        }

        public List<FieldDescriptor> getSortingFields() {
            return this.sortingFields;
        }

        public List<WebColumnOptionData> getSortOptions() {
            return this.sortOptions;
        }
    }

    /**
     * One entry of the JSON "fields" array; columns share these instances by reference through
     * fieldsById.
     */
    public static class FieldDescriptor {
        public final int fixTag;
        public final String id;
        public final int maskId;
        public final List<DisplayRules> displayRules;
        public final List<WebColumnOptionData> options;

        public FieldDescriptor(String id, int fixTag, int maskId, List<DisplayRules> displayRules, List<WebColumnOptionData> options) {
            this.fixTag = fixTag;
            this.id = id;
            this.maskId = maskId;
            this.displayRules = displayRules;
            this.options = options;
        }

        public static int maskIdOf(FieldDescriptor fieldDescriptor) {
            return fieldDescriptor.maskId;
        }

        public List<DisplayRules> getDisplayRules() {
            return this.displayRules;
        }

        public int getFixTag() {
            return this.fixTag;
        }

        public String getId() {
            return this.id;
        }

        public int getMaskId() {
            return this.maskId;
        }

        public List<WebColumnOptionData> getOptions() {
            return this.options;
        }

        @Override
        public String toString() {
            // Empty options or rules print as "-".
            return String.format("[id=%s, fixTag=%s, maskId=%s, options=%s, rules=%s]", this.id, this.fixTag, this.maskId, MessageUtils.isEmptyCollection(this.options) ? "-" : this.options, !MessageUtils.isEmptyCollection(this.displayRules) ? this.displayRules : "-");
        }
    }

    /**
     * Each constant registers itself in displayRulesById under its ID as the enum loads; IDs match
     * the names except COMBINE_OPTION_CHAIN_ROWS, whose JSON ID is "COMBINE_ROWS".
     */
    public static enum DisplayRules {
        LEFT("LEFT"),
        RIGHT("RIGHT"),
        CENTER("CENTER"),
        NEG_POS("NEG_POS"),
        PRICE("PRICE"),
        MARKET_DATA_TYPE("MARKET_DATA_TYPE"),
        HALTED("HALTED"),
        ZIG_ZAG("ZIG_ZAG"),
        PRICE_TICK("PRICE_TICK"),
        TIME("TIME"),
        FX_CHANGE("FX_CHANGE"),
        SENSITIVE("SENSITIVE"),
        FRACTIONAL("FRACTIONAL"),
        IN_THE_MONEY("IN_THE_MONEY"),
        APPLY_ITALICS("APPLY_ITALICS"),
        COLOR_FORMATTED("COLOR_FORMATTED"),
        IMAGE("IMAGE"),
        COMBINE("COMBINE"),
        COMBINE_OPTION_CHAIN_ROWS("COMBINE_ROWS"),
        COMBINE_SLASH("COMBINE_SLASH"),
        COMBINE_X("COMBINE_X"),
        COMBINE_NEWLINE("COMBINE_NEWLINE");

        private final String m_id;

        private DisplayRules(String id) {
            this.m_id = id;
            WebAppColumnsDescriptorWrapper.getDisplayRulesById().put(id, this);
        }

        public static int computeGravity(List<DisplayRules> rules, boolean chooser) {
            return detectGravity(rules, chooser);
        }

        // Absolute left/right gravity in the chooser, start/end gravity elsewhere
        private static int detectGravity(List<DisplayRules> rules, boolean chooser) {
            // The first CENTER, LEFT or RIGHT in list order decides and later ones are ignored;
            // with none of them the result is Integer.MAX_VALUE. For [PRICE, RIGHT, LEFT] with
            // chooser true the scan stops at RIGHT and returns 5.
            Iterator ruleIterator = rules.iterator();

            DisplayRules r;
            do {
                if (!ruleIterator.hasNext()) {
                    return Integer.MAX_VALUE;
                }

                r = (DisplayRules)ruleIterator.next();
                if (r == CENTER) {
                    return 17;
                }
            } while(r != LEFT && r != RIGHT);

            if (r == LEFT) {
                return chooser ? 3 : 8388611;
            } else {
                return chooser ? 5 : 8388613;
            }
        }

        private static DisplayRules findById(String id) {
            return WebAppColumnsDescriptorWrapper.getDisplayRulesById().get(id);
        }

        /**
         * A null array gives an empty list, and unknown IDs are logged and skipped, so the result
         * is never null.
         */
        public static List<DisplayRules> parse(JSONArray array) throws JSONException {
            List<DisplayRules> rules = new ArrayList(1);
            if (array != null) {
                for(int i = 0; i < array.length(); ++i) {
                    String id = array.getString(i);
                    DisplayRules rule = findById(id);
                    if (rule != null) {
                        rules.add(rule);
                    } else {
                        MessageUtils.logError(String.format("WebAppColumnsDescriptorWrapper.DisplayRules.parse: unhandled rule \"%s\"", id));
                    }
                }
            }

            return rules;
        }

        public String id() {
            return this.m_id;
        }
    }
}
