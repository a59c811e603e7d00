/*
 * Collects the field changes of a market data update as a set of FieldChange entries, each holding
 * a FIX tag, its column mask id, and new and old values. When no mask id is given, addChange looks
 * one up through the web app columns descriptor. It also replaces an earlier entry for the same
 * tag that had no mask id. The query methods look entries up by mask id on a copy of the set.
 */
package control;

import column.WebAppColumnsDescriptorWrapper;

import fix.tag.FieldTags;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import text.CoreUtils;
import text.Logger;

import utils.BaseLogger;
import utils.MarginPair;
import utils.MessageUtils;

public class MarketDataChanges extends HashSet {

    /**
     * The tag and mask id are compared by value, and the old and new values by reference. hashCode
     * needs a non-null tag.
     */
    public static class FieldChange {

        public final Integer tag;
        public final Integer value;
        public final Object newValue;
        public final Object oldValue;

        public FieldChange(Integer tag, Integer tagValue, Object newValue, Object oldValue) {
            this.tag = tag;
            this.value = tagValue;
            this.newValue = newValue;
            this.oldValue = oldValue;
        }

        public static Integer getValue(FieldChange fdc) {
            return fdc.value;
        }

        public static Object getNewValue(FieldChange fdc) {
            return fdc.oldValue;
        }

        public static Object getOldValue(FieldChange fdc) {
            return fdc.newValue;
        }

        public static Integer getTag(FieldChange fdc) {
            return fdc.tag;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else {
                if (!(obj instanceof FieldChange)) {
                    return false;
                } else {
                    FieldChange entry = (FieldChange) obj;
                    return !CoreUtils.objectsEqual(this.tag, entry.tag) ? false : (!CoreUtils.objectsEqual(this.value, entry.value) ? false : (this.oldValue != entry.oldValue ? false : this.newValue == entry.newValue));
                }
            }
        }

        @Override
        public final int hashCode() {
            int result = tag.hashCode();

            if (value != null) {
                result = result * 3 + value.hashCode();
            }
            if (oldValue != null) {
                result = result * 5 + oldValue.hashCode();
            }
            if (newValue != null) {
                result = result * 7 + newValue.hashCode();
            }
            return result;
        }
    }

    /**
     * These tags keep the mask id they are given, even null, instead of being looked up, and they
     * are never logged as missing.
     */
    public static final Collection excludedTags = Collections.singletonList(FieldTags.UNMAPPED.id());
    public final Logger log = new BaseLogger("MktDataChangesSet");

    public void addChange(Integer tag, Integer tagValue, Object newValue, Object oldValue) {

        Integer tagMaskId;
        // Example: a tag given mask 5 keeps 5. A null mask for a non-excluded tag is looked up,
        // and stays null if the descriptor is absent or has no mask for that tag.
        if ((tagValue != null) || excludedTags.contains(tag))
            tagMaskId = tagValue;
        else {
            final WebAppColumnsDescriptorWrapper w = WebAppColumnsDescriptorWrapper.getInstance();
            tagMaskId = w != null ? w.getMaskIdByFixTag(tag) : null;
        }

        FieldChange existing = null;
        // A resolved mask id replaces only an earlier entry of the same tag that was recorded
        // without one; entries that already carry a mask id are kept.
        if (tagMaskId != null) {
            for (Iterator it = iterator(); it.hasNext(); ) {
                FieldChange dc = (FieldChange) it.next();
                if (CoreUtils.objectsEqual(FieldChange.getTag(dc), tag) && (FieldChange.getValue(dc) == null)) {
                    existing = dc;
                    break;
                }
            }
            if (existing != null) {
                remove(existing);
            }
        }
        if (tagMaskId == null && log.logAll() && !excludedTags.contains(tag)) {
            log.log(" MktDataChangesSet.add Flag for fixTag: " + tag + " was not found. Probably it will be updated");
        }
        // Because this is a HashSet, an entry equal to one already present is not added again.
        add(new FieldChange(tag, tagMaskId, newValue, oldValue));
    }

    public MarginPair findChange(Integer tagMaskId) {
        HashSet set = new HashSet(this);
        for (Iterator it = set.iterator(); it.hasNext(); ) {
            FieldChange dc = (FieldChange) it.next();
            // Entries without a mask id read as Integer.MIN_VALUE, so they never match a real id.
            // The first match in hash order is returned, or null if there is none. A null
            // tagMaskId throws NullPointerException on unboxing.
            if (MessageUtils.intOrDefault(FieldChange.getValue(dc), Integer.MIN_VALUE) == tagMaskId) {
                return new MarginPair(FieldChange.getOldValue(dc), FieldChange.getNewValue(dc));
            }
        }
        return null;
    }


    public Collection getChangedTags() {
        HashSet s = new HashSet(this);
        HashSet rSet = new HashSet();
        for (Iterator it = s.iterator(); it.hasNext(); ) {
            FieldChange dc = (FieldChange) it.next();
            // Entries without a mask id are skipped, and equal ids collapse into one.
            if (FieldChange.getValue(dc) != null) {
                rSet.add(FieldChange.getValue(dc));
            }
        }
        return rSet;
    }

    public boolean hasChangedTag(int tag) {
        HashSet s = new HashSet(this);
        for (Iterator it = s.iterator(); it.hasNext(); ) {
            FieldChange dc = (FieldChange) it.next();
            // A matching entry counts only when its two values differ by CoreUtils.objectsEqual.
            if (MessageUtils.intOrDefault(FieldChange.getValue(dc), Integer.MIN_VALUE) == tag
                    && !CoreUtils.objectsEqual(FieldChange.getOldValue(dc), FieldChange.getNewValue(dc))) {
                return true;
            }
        }
        return false;
    }

}
