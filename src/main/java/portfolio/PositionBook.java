/*
 * Keeps the list of partition positions current from partition update strings.
 * applyPartitionUpdate splits an update into groups, parsePartitionFields turns each group into a
 * key-to-value map, and the map goes to the PortfolioPosition with that id, which applies it
 * through applyUpdate. A group carrying "s" starts a snapshot: the list is replaced and rows not
 * yet known are created, while outside a snapshot updates for unknown ids are dropped. The finder
 * and filter methods then read the list, picking rows by id, flags, position or a predicate.
 */
package portfolio;

import com.connection.fix.FixUtils;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import text.CoreUtils;

import utils.BulletinPredicate;
import utils.MessageUtils;
import utils.StringHelper;

public class PositionBook {

    /**
     * Copy-on-write, so the readers' iterations work on a fixed view and cannot fail while an
     * update adds rows. A snapshot assigns a fresh list rather than clearing this one, so a List
     * obtained earlier from getItems keeps showing the old rows.
     */
    public CopyOnWriteArrayList positions = new CopyOnWriteArrayList();
    /**
     * Set from the snapshot group's "err" field, true only when that is exactly "1"; it changes
     * only when a snapshot arrives.
     */
    public boolean error;

    public List getItems() {
        return positions;
    }

    public boolean isError() {
        return this.error;
    }

    /**
     * Keeps rows that are not exited and whose fullPosition is non-blank and not exactly "0". The
     * test compares text, so "0.0" or "-0" count as open here, although
     * PortfolioPosition.hasPosition rejects "0.0".
     */
    public List getOpenPositions() {
        List result = new ArrayList();
        Iterator iterator = this.positions.iterator();

        while(iterator.hasNext()) {
            PortfolioPosition position = (PortfolioPosition)iterator.next();
            if (position.isExited()) {
                continue;
            }
            String fullPos = position.getFullPosition();
            if (CoreUtils.isNotBlank(fullPos) && !CoreUtils.stringsEqual(fullPos, "0")) {
                result.add(position);
            }
        }

        return result;
    }

    /**
     * Linear search that returns the first row whose id equals id, or null. Every stored row needs
     * a non-null id, which applyPartitionUpdate ensures by adding only rows with a non-blank id; a
     * null id argument matches nothing.
     */
    public static PortfolioPosition findPosition(List existing, String id) {
        Iterator iterator = existing.iterator();

        PortfolioPosition p;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            p = (PortfolioPosition)iterator.next();
        } while(!p.getId().equals(id));

        return p;
    }

    /**
     * Splits one group on FixUtils.recordSeparator into fields and each field on "="; the text
     * before "=" becomes the key and the next piece the value, or "" when the field has no "=". A
     * key repeated in the group keeps its last value. For example fields "id=7", "fp=100" and "s"
     * give id 7, fp 100 and s mapped to "", which still counts for containsKey("s").
     */
    public static Map parsePartitionFields(String positionUpdate) {
        Map result = new HashMap();
        List fields = StringHelper.splitToList(positionUpdate, FixUtils.recordSeparator);

        List value;
        for(Iterator iterator = fields.iterator(); iterator.hasNext(); result.put((String)value.get(0), value.size() > 1 ? (String)value.get(1) : "")) {
            String field = (String)iterator.next();
            value = StringHelper.splitToList(field, "=");
        }

        return result;
    }

    public static boolean isPartitionAllowed(Record contract) {
        // When partitions are disabled this returns false without touching contract; otherwise
        // contract and its portfolio info must not be null.
        if (Control.getInstance().getCacheManager().isPartitionsEnabled()) {
            return hasPartitionItems(contract.getPortfolioInfo().getItems());
        } else {
            return false;
        }
    }

    public static boolean hasPartitionItems(List items) {
        return Control.getInstance().getCacheManager().isPartitionsEnabled() && !MessageUtils.isEmptyCollection(items);
    }

    /**
     * Once a group carries "s", isSnapshot stays true for the rest of this call, so later groups
     * in the same string may create rows, while groups before it update the old list.
     * logWaitingForSnapshot limits the warning to one per call however many groups are skipped.
     * For example, a first group with "s" and id A followed by a group with id B yields a new list
     * holding A and B; the same groups sent later without "s" only update A and B if they already
     * exist.
     */
    public void applyPartitionUpdate(String positionUpdate) {
        boolean isSnapshot = false;
        boolean logWaitingForSnapshot = false;
        List groups = StringHelper.splitToList(positionUpdate, FixUtils.groupSeparator);

        Map partitionItem;
        for(Iterator iterator = groups.iterator(); iterator.hasNext(); partitionItem = null) {
            String group = (String)iterator.next();
            partitionItem = parsePartitionFields(group);
            if (partitionItem.containsKey("s")) {
                // The list is replaced rather than cleared, and error is read again for every
                // snapshot.
                this.positions = new CopyOnWriteArrayList();
                this.error = "1".equals(partitionItem.get("err"));
                isSnapshot = true;
            }

            String itemId = (String)partitionItem.get("id");
            // A group without an id, such as one carrying only "s", changes nothing beyond the
            // snapshot step.
            if (CoreUtils.isNotBlank(itemId)) {
                PortfolioPosition p = this.findPositionById(itemId);
                if (p == null) {
                    if (isSnapshot) {
                        p = new PortfolioPosition();
                        p.setId(itemId);
                        this.positions.add(p);
                    } else if (!logWaitingForSnapshot) {
                        MessageUtils.logWarning("waiting for snapshot. partition update skipped: " + positionUpdate);
                        logWaitingForSnapshot = true;
                    }
                }

                // p is null here only for an unknown id outside a snapshot.
                if (p != null) {
                    p.applyUpdate(partitionItem);
                }
            }
        }

    }

    public PortfolioPosition findPositionById(String id) {
        return findPosition(this.positions, id);
    }

    public PortfolioPosition findValid() {
        // Returns the first row whose active flag is set, or null; unlike
        // PortfolioPosition.isValid it does not look at price.
        Iterator iterator = this.positions.iterator();

        PortfolioPosition p;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            p = (PortfolioPosition)iterator.next();
        } while(!p.isActive());

        return p;
    }

    public PortfolioPosition findPending() {
        // Returns the first row marked exited, or null when none is.
        Iterator iterator = this.positions.iterator();

        PortfolioPosition p;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            p = (PortfolioPosition)iterator.next();
        } while(!p.isExited());

        return p;
    }

    /** The partition positions (one per allocation), in order. */
    public List<PortfolioPosition> allocations() {
        // A new ArrayList copied from the current list, so callers can change it without affecting
        // the book.
        return new ArrayList<PortfolioPosition>(this.positions);
    }

    public boolean isEmpty() {
        return this.positions.isEmpty();
    }

    public static boolean hasAllocations(List allocations) {
        return !MessageUtils.isEmptyCollection(allocations);
    }

    /** The partition position with this (allocation) id, or null. */
    public PortfolioPosition partition(String id) {
        return findPositionById(id);
    }

    /** The partition positions the criteria accept, in order. */
    public List<PortfolioPosition> getPartitionsForCriteria(java.util.function.Predicate<PortfolioPosition> criteria) {
        // criteria must not be null; rows are tested in list order against a fixed view of the
        // list.
        List<PortfolioPosition> result = new ArrayList<>();
        for (Object item : this.positions) {
            PortfolioPosition data = (PortfolioPosition) item;
            if (criteria.test(data)) {
                result.add(data);
            }
        }
        return result;
    }

    /** There are partitions to show (partitions enabled and the list not empty). */
    public static boolean hasPartitions(List partitions) {
        return hasPartitionItems(partitions);
    }

    public List filterPositions(BulletinPredicate predicate) {
        // Same filtering as getPartitionsForCriteria, but through BulletinPredicate.accept and
        // returning a raw List.
        List result = new ArrayList();
        Iterator iterator = this.positions.iterator();

        while(iterator.hasNext()) {
            PortfolioPosition data = (PortfolioPosition)iterator.next();
            if (predicate.accept(data)) {
                result.add(data);
            }
        }

        return result;
    }
}
