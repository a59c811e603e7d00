/*
 * A group of scanner parameters keyed by its id. Its value comes from a TEXT tag, and its three
 * lists (items, exclusions, filters) are filled by ScanResultParser.parseGroup through setLists.
 */
package app.rules;

import java.util.List;

public class ScannerGroup extends KeyValue {

    public List items;
    public List exclusions;
    public List filters;

    /**
     * Created grouping ID.
     */
    public ScannerGroup(String groupId) {
        super(groupId);
    }

    public List getFilters() {
        return filters;
    }

    public List getExclusions() {
        return exclusions;
    }

    /**
     * The three lists are stored as they are given; they stay null until this is called.
     */
    public void setLists(List items, List exclusions, List filters) {
        this.items = items;
        this.exclusions = exclusions;
        this.filters = filters;
    }

    public List getItems() {
        return items;
    }

    /** The group id: the instrument the scanners of this group run on. */
    public String getInstrumentId() {
        return key;
    }

    public String getCode() {
        return key;
    }
}
