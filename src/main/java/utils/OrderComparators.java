/*
 * Sorts OrderNode items so that child orders are placed relative to their ancestors. On the first
 * compare the comparator builds an id-to-node index from the list. assignLevels then stores each
 * node's chain of parent ids, nearest parent first, and a rank. Siblings are ordered by priority
 * and then by id. Nodes on different branches are compared through the ancestors just below where
 * their chains meet, or through their topmost indexed ancestors. The index is built once, so later
 * changes to the list are not seen.
 */
package utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import text.CoreUtils;

public abstract class OrderComparators {
  public static class OrderComparator implements Comparator2 {
    public final List items;
    public Hashtable orderIndex;

    public OrderComparator(List items) {
      this.items = items;
    }

    // Stores each order's chain of parent ids and its nesting level (capped at 2).
    public static void assignLevels(Hashtable orderIndex) {
      if (orderIndex == null) {
        return;
      }

      // One buffer is reused for every order and cleared before each walk.
      ObjectVector parents = new ObjectVector(10);
      Enumeration orderKeys = orderIndex.keys();

      while (orderKeys.hasMoreElements()) {
        Long currOrderId = (Long) orderKeys.nextElement();
        OrderNode currOrder = (OrderNode) orderIndex.get(currOrderId);
        currOrder.setRank(0);
        currOrder.setChain(null);
        parents.removeAllElements();

        Long parentId = currOrder.getParentId();

        // Walks upward, adding each parent id; the first id not in the index is still added, and
        // then the walk stops. Parent links must not form a cycle, or this loop never ends.
        while (parentId != null) {
          parents.add(parentId);
          OrderNode parent = (OrderNode) orderIndex.get(parentId);

          if (parent == null) {
            parentId = null;
          }
          else {
            parentId = parent.getParentId();
          }
        }

        if (parents.size() > 0) {
          Long[] orderParents = new Long[parents.size()];
          parents.toArray(orderParents);
          currOrder.setChain(orderParents);
          int currLevel = orderParents.length;

          // The topmost parent does not count when it is not in the list itself.
          if (orderIndex.get(orderParents[currLevel - 1]) == null) {
            // E.g. C's parent is B, B's parent is A, and A's parent 99 is not listed: C's chain is
            // [B, A, 99], length 3, minus 1 for 99 gives 2; B's chain [A, 99] gives rank 1.
            currLevel--;
          }

          currLevel = Math.min(2, currLevel);
          currOrder.setRank(currLevel);
        }
      }
    }

    // Newer orders come first; equal times fall back to the higher order id first.
    public int compareOrders(OrderNode o1, OrderNode o2) {
      // A null priority counts as 0; e.g. priorities 5 and 3 return -1, so the node with 5 sorts
      // first.
      long t1 = o1.getPriority() == null ? 0 : o1.getPriority();
      long t2 = o2.getPriority() == null ? 0 : o2.getPriority();

      if (t1 == t2) {
        t1 = o1.orderId().longValue();
        t2 = o2.orderId().longValue();
      }

      return t1 == t2 ? 0 : t1 < t2 ? 1 : -1;
    }

    /**
     * Scans the chain from its topmost end, so it returns the highest ancestor that is in the
     * index, or the node itself when none is.
     */
    public final OrderNode findNearestAncestor(OrderNode node) {
      Long[] nodeParents = node.getChain();

      if (nodeParents == null) {
        return node;
      }

      OrderNode parent = node;
      int len = nodeParents.length - 1;

      for (int i = len; i > -1; i--) {
        Object tmp = orderIndex.get(nodeParents[i]);
        if (tmp != null) {
          parent = (OrderNode) tmp;
          break;
        }
      }

      return parent;
    }

    /**
     * Ids are keys, so a later item with the same id replaces an earlier one.
     */
    public void buildIndex() {
      orderIndex = new Hashtable(items.size());

      for (int i = 0; i < items.size(); i++) {
        OrderNode curr = (OrderNode) items.get(i);
        orderIndex.put(curr.orderId(), curr);
      }

      assignLevels(orderIndex);
    }

    @Override
    public int compare(Object o1, Object o2) {
      if (orderIndex == null) {
        buildIndex();
      }

      OrderNode one = (OrderNode) o1;
      OrderNode two = (OrderNode) o2;

      if (CoreUtils.objectsEqual(one.orderId(), two.orderId())) {
        return 0;
      }

      if (CoreUtils.objectsEqual(one.getParentId(), two.getParentId())) {
        return compareOrders(one, two);
      }

      // This branch runs only when exactly one of the two has a parent chain.
      if (one.hasChain() ^ two.hasChain()) {
        int diffLevelResult;

        OrderNode child = one.hasChain() ? two : one;
        OrderNode parent = one.hasChain() ? one : two;
        Long[] parents = parent.getChain();
        // "child" is the node without a chain; if it appears in the other's chain it is an
        // ancestor and sorts first.
        int idx = CollectionUtil.indexOfEqual(parents, child.orderId());

        if (idx > -1) {
          diffLevelResult = one.hasChain() ? 1 : -1;
        }
        else {
          // Otherwise the chainless node is compared by priority with the chained node's topmost
          // indexed ancestor.
          parent = findNearestAncestor(parent);
          diffLevelResult = compareOrders(child != one ? parent : one,
              child != two ? parent : two);
        }

        return diffLevelResult;
      }

      // Both have parent chains: find where their ancestor chains meet and compare the branches just
      // below that point.
      if (one.hasChain() && two.hasChain()) {
        Long[] oneParents = one.getChain();
        Long[] twoParents = two.getChain();
        // With equal lengths, two's chain is treated as the shorter one.
        Long[] shorter = oneParents.length >= twoParents.length ? twoParents : oneParents;
        Long[] longer = shorter == oneParents ? twoParents : oneParents;
        int pos = -1;
        int pos2 = -1;

        // Look for the first common ancestor of both chains.
        for (int i = 0; i < shorter.length; i++) {
          Long item = shorter[i];
          pos = CollectionUtil.indexOfEqual(longer, item);

          if (pos > -1) {
            pos2 = i;
            break;
          }
        }

        if (pos > -1) {
          Long shortAnc;
          // The branch in each chain is the entry just below the meeting point, or the node itself
          // when the chains meet at its direct parent.
          int idxBefore = pos2 - 1;

          if (idxBefore > -1) {
            shortAnc = shorter[idxBefore];
          }
          else {
            if (shorter == oneParents) {
              shortAnc = one.orderId();
            }
            else {
              shortAnc = two.orderId();
            }
          }

          Long longAnc;
          int idxBefore2 = pos - 1;
          if (idxBefore2 > -1) {
            longAnc = longer[idxBefore2];
          }
          else {
            if (longer == oneParents) {
              longAnc = one.orderId();
            }
            else {
              longAnc = two.orderId();
            }
          }

          OrderNode shortAncOrder = (OrderNode) (one.getChain() == shorter
              ? orderIndex.get(shortAnc)
              : orderIndex.get(longAnc));
          OrderNode longAncOrder = (OrderNode) (two.getChain() == shorter
              ? orderIndex.get(shortAnc)
              : orderIndex.get(longAnc));

          // E.g. one has chain [X, R] and two has chain [R] with X equal to two: both sides
          // resolve to two, and one's longer chain returns 1, putting the child after its parent.
          return longAncOrder == shortAncOrder
              ? oneParents.length > twoParents.length ? 1 : -1
              : compareOrders(shortAncOrder, longAncOrder);
        }
        else {
          // With no shared ancestor, the topmost indexed ancestors of the two chains decide.
          OrderNode oneAnc = findNearestAncestor(one);
          OrderNode twoAnc = findNearestAncestor(two);

          return compareOrders(oneAnc, twoAnc);
        }
      }

      return 0;
    }
  }

  /**
   * Each call returns a new comparator, which builds its index on its first compare.
   */
  public static Comparator2 create(List items) {
    return new OrderComparator(items);
  }
}
