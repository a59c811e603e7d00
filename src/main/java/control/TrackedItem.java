/*
 * Mutable record of one item: a contract, name and side fixed at construction, plus visibility,
 * selection, enabled and completed flags and several free text attributes. A stopwatch collects
 * running time across start/stop pairs and starts when the object is built. Items hold an ordered
 * list of Group2 entries. Group2 equality uses only its key, which lets hasGroup and getGroup find
 * a group by probing the list with a new Group2 built from that key.
 */
package control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;

import app.contract2.SecType;

public class TrackedItem {

    public final SecType contract;
    public final String name;
    public final boolean readOnly;
    public final char side;
    /**
     * The list allows duplicate keys; hasGroup and getGroup see only the first.
     */
    public final ArrayList<Group2> groups = new ArrayList<>();
    public final boolean persistent;
    public boolean visible;
    /**
     * Time of the current run, or 0 while stopped; the constructor sets it, so a new item is
     * already running.
     */
    public long startTime;
    public long elapsedMillis;
    public boolean enabled;
    public boolean completed;
    public boolean selected;
    public String description;
    public String category = null;
    public String label;
    public String alias;
    public String code;
    public String note;

    public TrackedItem(SecType contract, boolean readonly, boolean persistent, char side, String name) {
        this.contract = contract;
        this.readOnly = readonly;
        this.persistent = persistent;
        this.side = side;
        startTime = System.currentTimeMillis();
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean hasGroup(String key) {
        // Works because Group2 equals compares only keys, so a fresh Group2 with the same key
        // matches.
        return groups.contains(new Group2(key));
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public final boolean isPersistent() {
        return persistent;
    }

    public String getCategory() {
        return category;
    }

    /**
     * An absent key makes indexOf return -1 and get throw IndexOutOfBoundsException; check
     * hasGroup first.
     */
    public Group2 getGroup(String groupKey) {
        return groups.get(groups.indexOf(new Group2(groupKey)));
    }

    /**
     * Returns the live list, so changes made by the caller change this item's groups.
     */
    public final ArrayList<Group2> getGroups() {
        return groups;
    }

    public final boolean isReadOnly() {
        return readOnly;
    }

    public String getNote() {
        return note;
    }

    public final SecType getContract() {
        return contract;
    }

    public final char getSide() {
        return side;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Adds the time since start only while running and then clears startTime, so a second stop
     * adds nothing. Starting at t and stopping at t+500 adds 500 ms.
     */
    public void stop() {
        if ( 0 != startTime)
            elapsedMillis += (System.currentTimeMillis() - startTime);
        startTime = 0;
    }

    public void markCompleted() {
        completed = true;
    }

    /**
     * Overwrites startTime without adding, so a start while already running drops the time since
     * the previous start.
     */
    public void start() {
        startTime = System.currentTimeMillis();
    }

    public String getLabel() {
        return label;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setNote(String note) {
        this.note = note;
    }


    /**
     * Named group of members; two groups are equal when their keys are equal, whatever their text,
     * kind or members.
     */
    public static final class Group2 {
        public final String key;
        /**
         * Raw insertion-ordered set, returned live by getMembers.
         */
        public final LinkedHashSet members = new LinkedHashSet();
        public String text;
        public String kind;

        public Group2(String key) {
            this.key = key;
            text = "";
            kind = "Default";
        }

        public final String getKey() {
            return key;
        }

        public final String getText() {
            return text;
        }

        public final LinkedHashSet getMembers() {
            return members;
        }

        public final String getKind() {
            return kind;
        }

        public final void setText(String str) {
            text = str;
        }

        /**
         * Uses key.equals, which matches hashCode's Objects.hash(key), so groups work as set and
         * map keys.
         */
        public boolean equals(Object groupKey) {
            if (this == groupKey) return true;
            if (groupKey == null || getClass() != groupKey.getClass()) return false;

            Group2 strategy = (Group2) groupKey;

            return key.equals(strategy.key);
        }

        public final void setKind(String type) {
            kind = type;
        }

        public int hashCode() {
            return Objects.hash(key);
        }
    }
}
