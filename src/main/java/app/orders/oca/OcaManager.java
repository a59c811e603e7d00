/*
 * Holds one app-wide OCA group: a parent order, child orders keyed by their key in insertion
 * order, and a group type. A saved snapshot of the children and the type sits beside them.
 * saveState copies the working set into the snapshot, and setParentOrder with the same parent key
 * restores it. A different key wipes everything and starts again with the default type.
 * isUnchanged compares the working set against the snapshot.
 */
package app.orders.oca;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import sab.gt.activity.orders.oca.OneCancelsAnotherGroupType;

public class OcaManager {

    /**
     * Created by the first getInstance call and shared after that; being public and non-final, it
     * can also be replaced directly.
     */
    public static OcaManager instance = null;

    public OcaOrder parentOrder = null;
    /**
     * Maps key to OcaOrder. Insertion order decides the order of getChildOrders, and replacing an
     * existing key keeps that key's original position.
     */
    public final LinkedHashMap childOrders = new LinkedHashMap();
    public OneCancelsAnotherGroupType groupType = defaultGroupType();

    public final LinkedHashMap savedChildOrders = new LinkedHashMap();
    public OneCancelsAnotherGroupType savedGroupType = defaultGroupType();

    public OcaManager() {
    }

    public static OcaManager getInstance() {
        if (instance == null) {
            instance = new OcaManager();
        }
        return instance;
    }

    public void addChildOrder(OcaOrder childOrder) {
        // A parent must be set before any child is added, and a parent-flagged order is rejected
        // as a child.
        if (parentOrder == null) {
            throw new IllegalArgumentException("Can't add order if group is empty");
        }
        if (childOrder.isParent())
            throw new IllegalArgumentException("Trying to add parent OCA order as a child");
        final OcaOrder order = (OcaOrder) childOrders.get(childOrder.getKey());
        // A child is stored only when it differs from the one under its key. Because equals
        // ignores ids, memo and tags, an order that differs only in those leaves the old instance
        // in place.
        if (!childOrder.equals(order)) {
            childOrders.put(childOrder.getKey(), childOrder);
        }
    }

    public void clearIfSymbolChanged(String symbolCode) {
        // The parent's key is compared with the symbol code; with no parent, nothing happens.
        if (parentOrder != null && !parentOrder.getKey().equals(symbolCode)) {
            clear();
        }
    }

    public void clear() {
        // Both group types are left as they are; only setParentOrder and removeChildOrder reset
        // them.
        parentOrder = null;
        childOrders.clear();
        savedChildOrders.clear();
    }

    public final OneCancelsAnotherGroupType defaultGroupType() {
        return OneCancelsAnotherGroupType.CancelOnFillWBlock;
    }

    public OcaOrder getChildOrder(String key) {
        return (OcaOrder) childOrders.get(key);
    }

    public final List getChildOrders() {
        // A copy, so changing the returned list does not alter the group.
        return new ArrayList(childOrders.values());
    }

    public OneCancelsAnotherGroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(OneCancelsAnotherGroupType oneCancelsAnotherGroupType) {
        this.groupType = oneCancelsAnotherGroupType;
    }

    public boolean isUnchanged() {
        // Map equality ignores order, so the same children added in a different order still count
        // as unchanged; the group types are compared by reference.
        return savedGroupType == getGroupType() && savedChildOrders.equals(childOrders);
    }

    public List getAllOrders() {
        // The parent comes first, then the children in insertion order; with no parent the list is
        // empty.
        final ArrayList result = new ArrayList();
        if (parentOrder != null) {
            result.add(parentOrder);
            result.addAll(getChildOrders());
        }
        return result;
    }

    public OcaOrder getParentOrder() {
        return parentOrder;
    }

    public void removeChildOrder(String key) {
        childOrders.remove(key);
        // Removing the last child also resets the group type to the default.
        if (childOrders.isEmpty())
            setGroupType(defaultGroupType());
    }

    public final boolean isSameGroup(OcaOrder parentOrder) {
        // The parameter hides the field. A null argument throws only when a parent is set, because
        // the null check short-circuits first.
        return getParentOrder() != null && CoreUtils.stringsEqual(parentOrder.getKey(), getParentOrder().getKey());
    }

    public void saveState() {
        // The snapshot is replaced outright, not merged, so children removed since the last save
        // drop out of it.
        savedChildOrders.clear();
        savedChildOrders.putAll(childOrders);
        savedGroupType = groupType;
    }

    public OneCancelsAnotherGroupType getSavedGroupType() {
        return savedGroupType;
    }

    public List getSavedChildOrders() {
        return new ArrayList(savedChildOrders.values());
    }

    public void setParentOrder(final OcaOrder ocaOrder) {
        // For the same group key, the parent is swapped only if it differs, and the working
        // children and type revert to the snapshot, dropping unsaved edits. For a new or first
        // group, both maps are wiped, both types reset to the default, and the new parent is set.
        if (isSameGroup(ocaOrder)) {
            if (!ocaOrder.equals(parentOrder)) {
                parentOrder = ocaOrder;
            }
            childOrders.clear();
            childOrders.putAll(savedChildOrders);
            groupType = savedGroupType;
        } else {
            clear();
            groupType = savedGroupType = defaultGroupType();
            parentOrder = ocaOrder;
        }
    }

    public void updateParentOrder(final OcaOrder ocaOrder) {
        // Unlike setParentOrder, this only swaps in an updated parent for the same group; children
        // and type are untouched, and an order from another group is ignored.
        if (isSameGroup(ocaOrder)) {
            if (!ocaOrder.equals(parentOrder)) {
                parentOrder = ocaOrder;
            }
        }
    }
}
