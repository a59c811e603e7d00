package app.study;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import fix.message.OrderResponseBuilder;
import text.CoreUtils;
import utils.ObjectTable;
import utils.ObjectVector;
import utils.StringHelper;
import utils.StringVector;

/**
 * this class provides information about combination of possible values of
 * parameters from #S,#R, #I, #P, #D, sections
 *
 */
public class StudyCapabilities {

    /**
     * Header of the section indexed by getTypeTable; its records hold a study id in column 0 and
     * data keys in column 1.
     */
    public static String tabKey = "#T";

    public static String studyKey = "#S";

    public static String parentKey = "#P";

    /**
     * Read only by isEnabled, which expects exactly one record here.
     */
    public static String rangeKey = "#R";

    public static String inputKey = "#I";

    /**
     * Only the record keys of this section are used, by listAnalysisKeys.
     */
    public static String analysisKey = "#A";

    /**
     * Column 0 of every #D record feeds isAllowed.
     */
    public static String dataKey = "#D";

    /**
     * Maps each header string to the ObjectVector of CapabilityRecords that followed it; a child
     * starts with its parent's entries, and any header it parses again replaces that entry.
     */
    public final Hashtable sections = new Hashtable();

    /**
     * This field and the following table fields are lazy indexes built from sections on first
     * access and never rebuilt, so later changes to sections are not reflected.
     */
    public ObjectTable typeTable;

    public ObjectTable studyTable;

    public Hashtable parentTable;

    public Hashtable inputTable;

    public Hashtable analysisTable;

    /**
     * Stays null until isEnabled finds exactly one #R record.
     */
    public Boolean enabled;

    public StringVector allowedKeys;

    /**
     * Filled on the first collectStudyKeys call and never cleared; cachedDataKeys behaves the same
     * way for collectAllKeys.
     */
    public StringVector cachedStudyKeys;

    public StringVector cachedDataKeys;

    /**
     * example:TypeName=InputKey1,InputKey2:InputValue1,InputValue2
     * ......InputValue# TypeName=* - asterisk means all types
     */
    public static class CapabilityRecord {
        /**
         * Null when the record text had no '='.
         */
        public final String key;

        /**
         * One StringVector per non-blank ':'-separated column, each holding the ','-split items;
         * blank columns are dropped, so later columns move down one index.
         */
        public final ObjectVector values;

        public CapabilityRecord(String key, ObjectVector values) {
            this.key = key;
            this.values = values;
        }

        public static String valueOf(CapabilityRecord r, int col, int row) {
            return r.getValueAt(col, row);
        }

        public static StringVector valuesOf(CapabilityRecord r, int col) {
            return r.getValues(col);
        }

        public static String keyOf(CapabilityRecord r) {
            return r.getKey();
        }

        /**
         * Returns null rather than throwing when either the column or the row is out of range,
         * e.g. row 2 of a column holding [a,b].
         */
        public final String getValueAt(int col, int row) {
            if (values.size() > col) {
                StringVector v = (StringVector) values.get(col);
                if (v.size() > row) {
                    return v.getItem(row);
                }
            }
            return null;
        }

        /**
         * An out-of-range column gives a new empty vector, never null, so callers can call size()
         * and contains() directly.
         */
        public final StringVector getValues(int col) {
            if (values.size() > col) {
                return (StringVector) values.get(col);
            }
            return new StringVector();
        }

        public final String getKey() {
            return key;
        }

        @Override
        public String toString() {
            return "CapabilityRecord[" + key + "]=" + values;
        }
    }

    public StudyCapabilities(String capabilitiesString) {
        this(null, capabilitiesString);
    }

    /**
     * putAll copies only the map entries, so the ObjectVectors are shared with the parent; an
     * empty string leaves just the inherited sections.
     */
    public StudyCapabilities(StudyCapabilities parent, String capabilitiesString) {
        if (parent != null) {
            sections.putAll(parent.sections);
        }
        if (!CoreUtils.isEmpty(capabilitiesString))
            parseSections(sections, capabilitiesString);
    }

    /**
     * Walks the keys getKeys allows for this #P entry and keeps the last one isVisibleFor accepts;
     * null when none is visible or the list is empty.
     */
    public String resolveValue(String filterStr) {
        StringVector keys = getKeys(filterStr);
        String result = null;
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.getItem(i);
            if (isVisibleFor(filterStr, key))
                result = key;
        }
        return result;
    }

    /**
     * Linear scan of the #T table, matching the study id in column 0 row 0; when several records
     * share a study id, the one returned depends on the table's enumeration order.
     */
    public final CapabilityRecord findRecord(String key) {
        for (Enumeration e = getTypeTable().keys(); e.hasMoreElements();) {
            String element = (String) e.nextElement();
            CapabilityRecord record = (CapabilityRecord) getTypeTable().get(
                    element);
            if (CapabilityRecord.valueOf(record, 0, 0).equals(key))
                return record;
        }
        return null;
    }

    /**
     * Builds the de-duplicated union of column 1 across all #T records, in enumeration order; e.g.
     * records with [d1,d2] and [d2,d3] give [d1,d2,d3].
     */
    public final StringVector collectAllKeys() {
        if (cachedDataKeys == null) {
            Enumeration e = getTypeTable().keys();
            StringVector keys = new StringVector();
            while (e.hasMoreElements()) {
                String element = (String) e.nextElement();
                CapabilityRecord r = (CapabilityRecord) getTypeTable().get(
                        element);
                StringVector values = CapabilityRecord.valuesOf(r, 1);
                if (values != null) {
                    for (int i = 0; i < values.size(); i++) {
                        String value = values.getItem(i);
                        if (!keys.contains(value)) {
                            keys.add(value);
                        }
                    }
                }
            }
            cachedDataKeys = keys;
        }

        return cachedDataKeys;
    }

    /**
     * Distinct study ids from column 0 row 0 of the #T records, cached like collectAllKeys.
     */
    public final StringVector collectStudyKeys() {
        if (cachedStudyKeys == null) {
            Enumeration e = getTypeTable().keys();
            StringVector keys = new StringVector();
            while (e.hasMoreElements()) {
                String element = (String) e.nextElement();
                String value = CapabilityRecord.valueOf((CapabilityRecord) getTypeTable()
                        .get(element), 0, 0);
                if (!keys.contains(value)) {
                    keys.add(value);
                }
            }
            cachedStudyKeys = keys;
        }
        return cachedStudyKeys;
    }

    /**
     * Method returns list of keys
     * 
     * @param filterStr
     * @return list of keys
     */
    public StringVector getKeys(String filterStr) {
        // The #S record used for narrowing is the one defaultKey derives from the same #P entry.
        String typeStr = defaultKey(filterStr);
        return listKeysFor(filterStr, typeStr);
    }

    /**
     * Reads only the cache, so it reports 0 until collectStudyKeys has run, for example through
     * getKeys.
     */
    public int countStudyKeys() {
        return cachedStudyKeys != null ? cachedStudyKeys.size() : 0;
    }

    /**
     * Method returns list of allowed keys
     * 
     * @param filterStr
     * @return list of allowed keys
     */
    public StringVector getAllowedKeys(String filterStr) {
        String defTypeKey = defaultKey(filterStr);
        // Passing true drops the 'l' entry, and the null scheme skips narrowing by a study's #T
        // record.
        return filterKeys(filterStr, null, defTypeKey, true);
    }

    /**
     * Starts from the study ids in column 1 of the #P record, or from all study ids when there is
     * no record or the column is just '*'. It keeps only ids that findRecord resolves and, when
     * the #S record exists, only those whose #T key appears in its column 1. Example: #P ids
     * [s1,s2], #T records t1->s1 and t2->s2, and #S column 1 [t2] give [s2].
     */
    public final StringVector listKeysFor(String filterStr, String typeKey) {
        StringVector result = new StringVector();
        CapabilityRecord paramRecord = null;
        String paramKey = !CoreUtils.isEmpty(filterStr) ? filterStr : null;
        if (paramKey != null) {
            paramRecord = (CapabilityRecord) getParentTable().get(paramKey);
        }
        StringVector paramValues = null;
        if (paramRecord == null) {
            paramValues = collectStudyKeys();
        } else {
            paramValues = CapabilityRecord.valuesOf(paramRecord, 1);
            if (paramValues.size() == 1 && "*".equals(paramValues.get(0))) {
                paramValues = collectStudyKeys();
            }
        }
        if (paramValues == null)
            return result;
        CapabilityRecord filterRecord = null;
        String filterKey = !CoreUtils.isEmpty(typeKey) ? typeKey : null;
        if (filterKey != null)
            filterRecord = (CapabilityRecord) getStudyTable().get(filterKey);
        StringVector filterValues = null;
        if (filterRecord != null)
            filterValues = CapabilityRecord.valuesOf(filterRecord, 1);
        for (int i = 0; i < paramValues.size(); i++) {
            String studyId = (String) paramValues.get(i);
            CapabilityRecord studyRecord = findRecord(studyId);
            if (studyRecord == null)
                continue;
            if (filterValues == null
                    || filterValues.contains(CapabilityRecord.keyOf(studyRecord))) {
                result.add(studyId);
            }
        }
        return result;

    }

    /**
     * @param paramKey key in the #P section
     * @return the default #S key
     */
    public String defaultKey(String paramKey) {
        CapabilityRecord record = (paramKey == null) ? null
                : (CapabilityRecord) getParentTable().get(paramKey);
        String defaultKey = null;
        if (record != null) {
            defaultKey = CapabilityRecord.valueOf(record, 0, 0);
        }
        // A missing record, a missing column 0 value or '*' all fall back to the first key the #S
        // table enumerates; the result is null only if #S is also empty.
        if (defaultKey == null || "*".equals(defaultKey)) {
            Enumeration e = getStudyTable().keys();
            if (e.hasMoreElements()) {
                defaultKey = (String) e.nextElement();
            }
        }
        return defaultKey;
    }

    /**
     * Method returns allowed keys list
     * 
     * @param filterStr
     * @return list of allowed keys
     */
    public StringVector listAllowedKeys(String filterStr) {
        String typeKey = defaultKey(filterStr);
        return filterCandidates(filterStr, typeKey);
    }

    public final StringVector filterCandidates(String filterStr, String typeStr) {
        CapabilityRecord seqRecord = (filterStr == null) ? null
                : (CapabilityRecord) getParentTable().get(filterStr);
        CapabilityRecord typeRecord = (typeStr == null) ? null
                : (CapabilityRecord) getStudyTable().get(typeStr);
        StringVector seqCandidates = (seqRecord == null) ? null
                : CapabilityRecord.valuesOf(seqRecord, 3);
        StringVector typeCandidates = (typeRecord == null) ? null
                : CapabilityRecord.valuesOf(typeRecord, 2);
        if (seqCandidates != null && seqCandidates.contains("*")) {
            seqCandidates = null;
        }
        if (typeCandidates != null && typeCandidates.contains("*")) {
            typeCandidates = null;
        }
        StringVector seqSections = new StringVector();
        for (Enumeration sectionEnumerator = getInputTable().keys(); sectionEnumerator
                .hasMoreElements();) {
            String name = (String) sectionEnumerator.nextElement();
            // A name is kept only if it passes every list still in force; e.g. #P [i1,i2] and #S
            // [i2,i3] keep only i2.
            if ((seqCandidates != null && !seqCandidates.contains(name))
                    || (typeCandidates != null && !typeCandidates
                            .contains(name))) {
                continue;
            }
            seqSections.add(name);
        }
        return seqSections;
    }

    /**
     * @param filterStr
     * @return true if the allowed keys contain "v" or "*"
     */
    public boolean isVisible(String filterStr) {
        StringVector candidates = listAllowedKeys(filterStr);
        return candidates.contains("v") || candidates.contains("*");
    }

    /**
     * Method returns the keys visible for the filter
     * 
     * @param filterStr
     * @return visible keys list
     */
    public List listVisibleKeys(String filterStr) {
        // Same walk as resolveValue, but collects every visible key in getKeys order instead of
        // keeping the last one.
        List result = new ArrayList();
        StringVector keys = getKeys(filterStr);
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.getItem(i);
            if (isVisibleFor(filterStr, key)) {
                result.add(key);
            }
        }
        return result;

    }

    public boolean isVisibleFor(String filterStr, String scheme) {
        // Visible when the narrowed data keys contain anything beyond a single 'l': [] and [l]
        // give false, while [x] and [l,x] give true.
        StringVector result = filterKeys(filterStr, scheme, defaultKey(filterStr), false);
        return result.size() > 1 || (result.size() == 1 && !result.contains("l"));
    }

    public boolean isLimited(String filterStr) {
        StringVector result = filterKeys(filterStr, null, defaultKey(filterStr), false);
        // A result of exactly ['*'] counts as limited; otherwise only the presence of 'l' decides,
        // so [] gives false and [l,x] gives true.
        return result.size() != 1 || !"*".equals(result.get(0)) ? result
                .contains("l") : true;
    }

    /**
     * Starts from column 2 of the #P record, or all #T data keys when the record is missing or the
     * column is only '*'. It keeps names listed in column 1 of the #T record for the scheme's
     * study id, and names that some #T key in column 1 of the #S record lists. With exludeLegend
     * set, 'l' is also dropped.
     */
    public final StringVector filterKeys(String paramKey, String scheme, String type, boolean exludeLegend) {
        CapabilityRecord record = CoreUtils.isEmpty(paramKey) ? null
                : (CapabilityRecord) getParentTable().get(paramKey);
        StringVector paramCandidates = null;
        if (record == null) {
            paramCandidates = collectAllKeys();
        } else {
            paramCandidates = CapabilityRecord.valuesOf(record, 2);
            if (paramCandidates.size() == 1
                    && "*".equals(paramCandidates.get(0))) {
                paramCandidates = collectAllKeys();
            }
        }
        CapabilityRecord schemeRecord = CoreUtils.isEmpty(scheme) ? null : findRecord(scheme);
        StringVector schemeCandidates = (schemeRecord == null) ? null
                : CapabilityRecord.valuesOf(schemeRecord, 1);
        CapabilityRecord typeRecord = (CoreUtils.isEmpty(type)) ? null
                : (CapabilityRecord) getStudyTable().get(type);
        StringVector typeCandidates = (typeRecord == null) ? null
                : CapabilityRecord.valuesOf(typeRecord, 1);
        // Only the scheme list treats '*' as no restriction; the #S list is always passed to
        // matchesAny.
        if (schemeCandidates != null && schemeCandidates.contains("*")) {
            schemeCandidates = null;
        }
        StringVector paramSections = new StringVector();
        for (int i = 0; i < paramCandidates.size(); i++) {
            String name = paramCandidates.getItem(i);
            if ((schemeCandidates != null && !schemeCandidates.contains(name))
                    || (typeCandidates != null && !matchesAny(name, typeCandidates))
                    || exludeLegend && "l".equals(name)) {
                continue;
            }
            paramSections.add(name);
        }
        return paramSections;
    }

    /**
     * @return true if any #T record named in the candidates lists the name
     */
    public final boolean matchesAny(String name, StringVector schemeCandidates) {
        // Each candidate is looked up as a #T key, and candidates missing from the table are
        // skipped; the scan stops at the first record whose column 1 contains the name.
        for (int index = 0; index < schemeCandidates.size(); index++) {
            String schemeName = (String) schemeCandidates.get(index);
            CapabilityRecord schemeRecord = (CapabilityRecord) getTypeTable()
                    .get(schemeName);
            if (schemeRecord != null) {
                StringVector require = CapabilityRecord.valuesOf(
                        schemeRecord, 1);
                if (require.contains(name))
                    return true;
            }
        }
        return false;
    }

    /**
     * Uses only the first two '='-separated pieces as key and value; with no '=', the key stays
     * null and the whole text is the value. The value is then split on ':' into columns and on ','
     * into items, so 'A=x,y:z' gives key A and columns [[x,y],[z]].
     */
    public static CapabilityRecord parseRecord(String text) {
        StringVector parts = StringHelper.splitToVector(text, "=");
        String key = null;
        String value = null;
        if (parts.size() > 1) {
            key = parts.getItem(0).trim();
            value = parts.getItem(1).trim();
        } else {
            value = parts.getItem(0).trim();
        }
        parts = StringHelper.splitToVector(value, ":");
        ObjectVector values = new ObjectVector();
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.getItem(i);
            if (CoreUtils.isNotBlank(part)) {
                values.add(StringHelper.splitToVector(part, ","));
            }
        }
        return new CapabilityRecord(key, values);
    }

    /**
     * A part starting with '#' opens a new section, replacing any existing one under that header,
     * and later parts become its records until the next header. Parts before the first header are
     * discarded, so 'A=1|#S|B=2' stores only B=2, under #S.
     */
    public static void parseSections(Hashtable sections, String text) {
        if (!CoreUtils.isEmpty(text)) {
            StringVector sv = StringHelper.splitToVector(text, "|");
            ObjectVector records = null;
            for (int i = 0; i < sv.size(); i++) {
                String strPart = sv.getItem(i);
                if (strPart.startsWith("#")) {
                    records = new ObjectVector();
                    sections.put(strPart, records);
                } else {
                    if (records != null) {
                        CapabilityRecord r = parseRecord(strPart);
                        records.add(r);
                    }
                }
            }
        }
    }

    /**
     * The parsed flag is cached in enabled. When #R is missing or holds other than one record,
     * nothing is cached, the section is re-read on every call and the answer is false.
     */
    public boolean isEnabled() {
        if (enabled == null) {
            ObjectVector records = (ObjectVector) sections.get(rangeKey);
            if (records != null && records.size() == 1) {
                CapabilityRecord record = (CapabilityRecord) records.get(0);
                enabled = OrderResponseBuilder.toBoolean(CapabilityRecord
                        .valueOf(record, 0, 0));
            }
        }
        return enabled != null ? enabled.booleanValue() : false;
    }

    /**
     * @param studyName
     * @return true if study is allowed
     */
    public boolean isAllowed(String studyName) {
        // Filled from the #D section on the first call only and reused for all later calls.
        if (allowedKeys == null) {
            allowedKeys = new StringVector();
            // Column 0 of every #D record is added, duplicates included; a missing #D section
            // leaves the list empty, so every name is refused.
            ObjectVector records = (ObjectVector) sections.get(dataKey);
            if (records != null) {
                for (Iterator iter = records.iterator(); iter.hasNext();) {
                    CapabilityRecord record = (CapabilityRecord) iter
                            .next();
                    StringVector values = CapabilityRecord.valuesOf(
                            record, 0);
                    allowedKeys.addAll(values);
                }
            }
        }
        return allowedKeys.contains(studyName);
    }

    public final ObjectTable getTypeTable() {
        if (typeTable == null) {
            typeTable = buildTypeTable(sections, tabKey);
        }
        return typeTable;
    }

    public final ObjectTable getStudyTable() {
        if (studyTable == null) {
            studyTable = buildTypeTable(sections, studyKey);
        }
        return studyTable;
    }

    public final Hashtable getParentTable() {
        if (parentTable == null) {
            parentTable = indexRecords(sections, parentKey);
        }
        return parentTable;
    }

    public final Hashtable getInputTable() {
        if (inputTable == null) {
            inputTable = indexRecords(sections, inputKey);
        }
        return inputTable;
    }

    public final Hashtable getAnalysisTable() {
        if (analysisTable == null) {
            analysisTable = indexRecords(sections, analysisKey);
        }
        return analysisTable;
    }

    /**
     * Indexes a section's records by key into an ObjectTable; a later record with the same key
     * replaces an earlier one, and an absent section yields an empty table.
     */
    public static ObjectTable buildTypeTable(Hashtable values,
            String capabilityKey) {
        ObjectTable typeTable = new ObjectTable();
        ObjectVector records = (ObjectVector) values.get(capabilityKey);
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                CapabilityRecord r = (CapabilityRecord) records.get(i);
                typeTable.put(CapabilityRecord.keyOf(r), r);
            }
        }
        return typeTable;
    }

    public static Hashtable indexRecords(Hashtable values,
            String capabilityKey) {
        Hashtable table = new Hashtable();
        ObjectVector records = (ObjectVector) values.get(capabilityKey);
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                CapabilityRecord r = (CapabilityRecord) records.get(i);
                table.put(CapabilityRecord.keyOf(r), r);
            }
        }
        return table;
    }

    /**
     * Fresh list of the #A record keys, in Hashtable enumeration order.
     */
    public StringVector listAnalysisKeys() {
        StringVector analysisKeys = new StringVector();
        for (Enumeration keys = getAnalysisTable().keys(); keys
                .hasMoreElements();) {
            analysisKeys.add((String) keys.nextElement());
        }
        return analysisKeys;
    }

    /**
     * Joins getKeys results with commas in getKeys order, keeping only keys that exclusiveKeys
     * contains when it is non-null. Keys [a,b,c] with exclusive [c,a] give 'a,c', and no match
     * gives an empty string.
     */
    public String joinKeys(String filterStr, ObjectVector exclusiveKeys) {
        StringBuffer result = new StringBuffer();
        StringVector allChoiceKeys = getKeys(filterStr);
        int insertedAmount = 0;
        for (int index = 0; index < allChoiceKeys.size(); index++) {
            String key = (String) allChoiceKeys.get(index);
            if (exclusiveKeys == null || exclusiveKeys.contains(key)) {
                // insertedAmount rather than the loop index decides the separator, so skipped keys
                // leave no stray comma.
                if (insertedAmount != 0) {
                    result.append(",");
                }
                result.append(allChoiceKeys.get(index));
                insertedAmount++;
            }

        }
        return result.toString();
    }
}
