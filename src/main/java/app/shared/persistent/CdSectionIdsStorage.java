/*
 * Persists the user's contract-details section layout as one string: which sections are checked,
 * the ordered enabled ids and the extra ids. serialize writes three parts joined by
 * SECTION_SEPARATOR, items inside a part joined by ITEM_SEPARATOR, and each checked entry as id,
 * VALUE_SEPARATOR and a formatted boolean. load splits the string the same way and turns ids back
 * into section objects through CdSectionWrapperId lookups against the currently active section
 * list. After that, includeNewSections merges in any active section the saved string lacks, so
 * load only resolves web sections once the active sections have been initialised.
 */
package app.shared.persistent;

import com.connection.fix.FixUtils;

import fix.tag.FixTag;
import text.CoreUtils;
import utils.MessageUtils;
import app.webapp.Loadable;
import app.webapp.Serializable2;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CdSectionIdsStorage implements Serializable2, Loadable {
    public static final String ITEM_SEPARATOR = FixUtils.recordSeparator;
    public static final String SECTION_SEPARATOR = FixUtils.groupSeparator;
    public static final String VALUE_SEPARATOR = new String(new char[]{'\u001f'});

    /**
     * Keys are CdSectionWrapperId objects and values are Boolean checked flags; insertion order is
     * the order serialize writes.
     */
    public Map sectionChecked = new LinkedHashMap();
    public LinkedHashSet enabledIds = new LinkedHashSet();
    public LinkedHashSet extraIds = new LinkedHashSet();

    /**
     * Builds a new map and leaves the argument untouched. The r2_lasthot section, when active and
     * not already saved, goes in first so it leads the order. Without a saved ORDERS entry, ORDERS
     * is inserted just after POSITION with its default flag; if POSITION is missing too, ORDERS is
     * only added by the final loop. That loop appends every active, available section still
     * absent, with its default flag, and logs each one. Example, with no hot-news section active:
     * saved {mkt_data=true, position=false} gives mkt_data, position, orders, then the remaining
     * available active sections.
     */
    public static Map includeNewSections(Map originalSections) {
        Map newSections = new LinkedHashMap();
        CdSectionWrapperId lastHot = CdSectionWrapperId.findById(CdSectionWrapperId.withR2Prefix("lasthot"));
        if (lastHot != null && !originalSections.containsKey(lastHot)) {
            newSections.put(lastHot, lastHot.isOnByDefault());
        }
        if (!originalSections.keySet().contains(CdSectionWrapperId.ORDERS)) {
            for (CdSectionWrapperId currId : (Set<CdSectionWrapperId>) originalSections.keySet()) {
                newSections.put(currId, (Boolean) originalSections.get(currId));
                if (currId.equals(CdSectionWrapperId.POSITION)) {
                    newSections.put(CdSectionWrapperId.ORDERS, CdSectionWrapperId.ORDERS.isOnByDefault());
                }
            }
        } else {
            newSections.putAll(originalSections);
        }

        for (CdSectionWrapperId newSectionId : (Set<CdSectionWrapperId>) CdSectionWrapperId.getCheckedSections().keySet()) {
            if (!newSections.keySet().contains(newSectionId)) {
                newSections.put(newSectionId, newSectionId.isOnByDefault());
                MessageUtils.logWithFlag(String.format("CdSectionIdsStorage.includeNewSectionsIfNeeded: added new \"%s\" checked %s by default.", newSectionId, newSectionId.isOnByDefault() ? "ON" : "OFF"), true);
            }
        }
        return newSections;
    }

    /**
     * The output is checked part, SECTION_SEPARATOR, enabled part, SECTION_SEPARATOR, extras part.
     * Both section separators are always written, even around empty parts, so load can tell the
     * parts apart by position.
     */
    @Override
    public String serialize() {
        StringBuilder sectionIdsBuilder = new StringBuilder();
        for (CdSectionWrapperId sectionId : (Set<CdSectionWrapperId>) sectionChecked.keySet()) {
            // A separator goes only between items, never before the first one.
            if (sectionIdsBuilder.length() > 0) {
                sectionIdsBuilder.append(ITEM_SEPARATOR);
            }

            Boolean isChecked = (Boolean) sectionChecked.get(sectionId);
            sectionIdsBuilder.append(sectionId.getSectionId());
            sectionIdsBuilder.append(VALUE_SEPARATOR);
            sectionIdsBuilder.append(FixTag.formatBoolean(isChecked));
        }
        sectionIdsBuilder.append(SECTION_SEPARATOR);
        // Remembering where this part starts lets the same between-items check work here, where
        // the builder is already non-empty.
        int enabledIdsStart = sectionIdsBuilder.length();
        for (String id : (LinkedHashSet<String>) enabledIds) {
            if (sectionIdsBuilder.length() > enabledIdsStart) {
                sectionIdsBuilder.append(ITEM_SEPARATOR);
            }
            sectionIdsBuilder.append(id);
        }
        sectionIdsBuilder.append(SECTION_SEPARATOR);
        int extraIdsStart = sectionIdsBuilder.length();

        // only the last 50 extra ids are kept
        int extraIdsSize = 50;
        // This is the number of oldest extras to skip: with 70 ids the first 20 in insertion order
        // are skipped and the newest 50 are written; with 50 or fewer nothing is skipped.
        int currentOffset = Math.max(0, extraIds.size() - extraIdsSize);
        for (String eId : (LinkedHashSet<String>) extraIds) {
            if (currentOffset > 0) {
                --currentOffset;
                continue;
            }

            if (sectionIdsBuilder.length() > extraIdsStart) {
                sectionIdsBuilder.append(ITEM_SEPARATOR);
            }
            sectionIdsBuilder.append(eId);
        }


        return sectionIdsBuilder.toString();
    }


    /**
     * Resolves the id against the active sections; an unknown or empty id resolves to null, which
     * putSectionIfAvailable then ignores.
     */
    public final void putSection(Map destination, String sourceString, String showExtra) {
        putSectionIfAvailable(destination, CdSectionWrapperId.findById(sourceString), showExtra);
    }

    /**
     * Fills fresh collections and assigns the fields only at the end, so earlier state is fully
     * replaced. Parts are taken by position: part 0 holds checked entries, part 1 the enabled ids
     * and part 2 the extra ids; the switch ignores any further part. Empty items are skipped, such
     * as the leading one split yields when the checked part was empty.
     */
    @Override
    public void load(String s) {
        LinkedHashSet orderedIds = new LinkedHashSet();
        LinkedHashSet serverOrderedIds = new LinkedHashSet();
        LinkedHashMap sectionChecked = new LinkedHashMap();

        if (s != null) {
            // String.split drops trailing empty strings, so a string whose last parts are empty
            // yields fewer parts, and the matching collections stay empty.
            String[] sections = s.split(SECTION_SEPARATOR);

            for (int i = 0; i < sections.length; i++) {
                String[] itemIds = sections[i].split(ITEM_SEPARATOR);
                for (String itemId : itemIds) {
                    if (!CoreUtils.isEmpty(itemId)) {
                        switch (i) {
                            case 0: {
                                String[] sectionsWithExtra = itemId.split(VALUE_SEPARATOR);
                                // A missing flag leaves showExtra null, which
                                // putSectionIfAvailable treats as checked.
                                String showExtra = sectionsWithExtra.length > 1 ? sectionsWithExtra[1] : null;

                                // the stored id may be the id of a section group
                                String id = sectionsWithExtra.length > 0 ? sectionsWithExtra[0] : null;
                                // findById returns null for ids outside the active list, and that
                                // null sends the entry to the group-member branch below.
                                CdSectionWrapperId groupId = CdSectionWrapperId.findById(id);
                                // getGroupIds returns null for a null section, so this call is
                                // made before the null check.
                                Set sectionGroupedIds = CdSectionWrapperId.getGroupIds(groupId);
                                if (groupId != null) {
                                    Set<CdSectionWrapperId> groupSections = CdSectionWrapperId.resolveSections(sectionGroupedIds);
                                    // A group key such as FUND expands to those of its linked web
                                    // sections that are active; if none resolve, the stored
                                    // section itself is kept.
                                    if (groupSections.size() > 0) {
                                        for (CdSectionWrapperId sectionId : groupSections) {
                                            putSectionIfAvailable(sectionChecked, sectionId, showExtra);
                                        }
                                    } else {
                                        putSection(sectionChecked, id, showExtra);
                                    }
                                } else {
                                    // unknown section id: put the sections whose group contains it
                                    Set groupMembers = CdSectionWrapperId.getGroupMembers(id);
                                    if (groupMembers != null) {
                                        for (CdSectionWrapperId sectionId : (Set<CdSectionWrapperId>) groupMembers) {
                                            putSectionIfAvailable(sectionChecked, sectionId, showExtra);
                                        }
                                    }
                                }
                                break;
                            }
                            case 1:
                                orderedIds.add(itemId);
                                break;
                            case 2:
                                serverOrderedIds.add(itemId);
                                break;
                        }
                    }
                }
            }
        } else { // nothing saved: show the market data section by default
            // Only the enabled-ids part gets this default; the checked map stays empty here and is
            // filled by includeNewSections.
            orderedIds.add(CdSectionWrapperId.MKT_DATA.getSectionId());
        }

        this.sectionChecked = includeNewSections(sectionChecked);

        this.enabledIds = orderedIds;
        this.extraIds = serverOrderedIds;
    }

    /**
     * Skips null sections and sections whose feature is off. A blank flag counts as checked;
     * otherwise the flag goes through FixTag.parseBoolean. A later entry for the same section
     * overwrites an earlier one.
     */
    public final void putSectionIfAvailable(Map destination, CdSectionWrapperId cdSectionWrapperId, String showExtra) {
        if (cdSectionWrapperId != null && cdSectionWrapperId.isAvailable()) destination.put(cdSectionWrapperId, CoreUtils.isNotBlank(showExtra) ? FixTag.parseBoolean(showExtra) : true);
    }

    /**
     * Returns the live map, so changes made by the caller show up in the next serialize; the set
     * getters below return copies instead.
     */
    public Map getSectionChecked() {
        return sectionChecked;
    }

    public LinkedHashSet getExtraIds() {
        return new LinkedHashSet(extraIds);
    }

    /**
     * The setters copy their argument, so later changes by the caller do not reach this object.
     */
    public void setExtraIds(LinkedHashSet extraIds) {
        this.extraIds = new LinkedHashSet(extraIds);
    }

    public LinkedHashSet getEnabledIds() {
        return new LinkedHashSet(enabledIds);
    }

    public void setEnabledIds(LinkedHashSet enabledIds) {
        this.enabledIds = new LinkedHashSet(enabledIds);
    }

    public void setSectionChecked(Map sectionChecked) {
        this.sectionChecked = new LinkedHashMap(sectionChecked);
    }
}
