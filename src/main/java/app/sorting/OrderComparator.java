/*
 * Orders nodes of a parent hierarchy so that a descendant follows its ancestor. The first
 * comparison indexes the items by order id and gives each node an ancestor chain and a rank.
 * Comparisons then walk the chains to the point where two nodes branch apart, and order the nodes
 * found there by priority, then by id. Items are supplied through setItems.
 */
package app.sorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import app.tablemodel.ItemVector;
import app.tablemodel.ListItem;
import text.CoreUtils;
import utils.CollectionUtil;
import utils.OrderNode;

public abstract class OrderComparator implements Comparator {
  /**
   * Built only while null, so after setItems replaces the items the index is rebuilt only if this
   * field is cleared.
   */
  public Hashtable orderIndex;
  public List items = new ArrayList();

  /**
   * Records each node's ancestor ids, nearest first, and stops after the first id that is missing
   * from the map. Rank is the chain length, less one when the last id is missing, capped at 2: C
   * under B under an indexed root A gets chain [B, A] and rank 2, while B under an absent A gets
   * [A] and rank 0.
   */
  public static void computeChains(Hashtable byId) {
    if (byId == null) {
      return;
    }
    ItemVector chain = new ItemVector(10);
    Enumeration en = byId.keys();
    while (en.hasMoreElements()) {
      OrderNode node = (OrderNode) byId.get((Long) en.nextElement());
      node.setRank(0);
      node.setChain(null);
      chain.removeAllElements();
      Long parentId = node.getParentId();
      while (parentId != null) {
        chain.add(parentId);
        OrderNode parent = (OrderNode) byId.get(parentId);
        if (parent == null) {
          parentId = null;
        } else {
          parentId = parent.getParentId();
        }
      }
      if (chain.size() > 0) {
        int size = chain.size();
        Long[] chainArr = new Long[size];
        chain.toArray(chainArr);
        node.setChain(chainArr);
        int idx = size - 1;
        // 'root' of order chain isn't present --> decrease rank
        if (byId.get(chainArr[idx]) == null) {
          size = idx;
        }
        node.setRank(Math.min(2, size));
      }
    }
  }

  /**
   * Siblings compare by priority. When neither node has a chain and their parents differ, the
   * result stays 0.
   */
  public int compareOrders(ListItem o1, ListItem o2) {
    if (orderIndex == null) {
      rebuildIndex();
    }
    OrderNode node1 = (OrderNode) o1;
    OrderNode node2 = (OrderNode) o2;
    int result = 0;
    if (CoreUtils.objectsEqual(node1.orderId(), node2.orderId()))
      return 0;
    else if (CoreUtils.objectsEqual(node1.getParentId(), node2.getParentId())) {
      return compareByRank(node1, node2);
    } else if (node1.hasChain() ^ node2.hasChain()) {
      result = node1.hasChain() ? 1 : -1;
      OrderNode node = node1.hasChain() ? node1 : node2;
      OrderNode parent = node1.hasChain() ? node2 : node1;
      final Long[] chain = node.getChain();
      if (CollectionUtil.indexOfEqual(chain, parent.orderId()) > -1) {
        return result;
      } else {
        OrderNode ancestor = resolveAncestor(node);
        return compareByRank(parent != node1 ? ancestor : node1, parent != node2 ? ancestor : node2);
      }
    } else if (node1.hasChain() && node2.hasChain()) {
      final Long[] chain1 = node1.getChain();
      final Long[] chain2 = node2.getChain();
      Long[] longerChain = chain1.length >= chain2.length ? chain1 : chain2;
      Long[] shorterChain = longerChain == chain1 ? chain2 : chain1;

      // find the first common ancestor of both chains
      int idx2 = -1;
      int unionIdx = -1;
      for (int i = 0; i < shorterChain.length; i++) {
        idx2 = CollectionUtil.indexOfEqual(longerChain, shorterChain[i]);
        if (idx2 > -1) {
          unionIdx = i;
          break;
        }
      }
      if (idx2 <= -1) {
        node1 = resolveAncestor(node1);
        node2 = resolveAncestor(node2);
        result = compareByRank(node1, node2);
        return result;
      }
      // Step back from the common ancestor to the node just below it on each side, or to the node
      // itself when the common ancestor is its parent. For example, node1 with chain [B, A]
      // against node2 = B with chain [A] resolves both sides to B.
      final int ancIdx1 = unionIdx - 1;
      Long id1 = ancIdx1 > -1 ? shorterChain[ancIdx1] : shorterChain == chain1 ? node1.orderId() : node2.orderId();
      final int ancIdx2 = idx2 - 1;
      Long id2 = ancIdx2 > -1 ? longerChain[ancIdx2] : longerChain == chain1 ? node1.orderId() : node2.orderId();
      node1 = node1.getChain() == shorterChain ? (OrderNode) orderIndex.get(id1) : (OrderNode) orderIndex.get(id2);
      node2 = node2.getChain() == shorterChain ? (OrderNode) orderIndex.get(id1) : (OrderNode) orderIndex.get(id2);
      // Resolving to the same node means one node is the other's ancestor; the longer chain
      // belongs to the descendant, which sorts after.
      if (node1 != node2) {
        result = compareByRank(node1, node2);
      } else {
        result = chain1.length > chain2.length ? 1 : -1;
      }
    }
    return result;
  }

  /**
   * A null priority counts as 0 and ties fall back to order ids. The larger value sorts first, so
   * priorities 5 and 3 give -1. The rank from computeChains is not read here.
   */
  public int compareByRank(OrderNode node1, OrderNode node2) {
    long priority1 = 0;
    long priority2 = 0;
    if (node1.getPriority() != null) {
      priority1 = node1.getPriority();
    }
    if (node2.getPriority() != null) {
      priority2 = node2.getPriority();
    }
    // Control of equality (priority as main criterion)
    if (priority1 == priority2) {
      // If equal do comparison by id's
      priority1 = node1.orderId();
      priority2 = node2.orderId();
    }
    return priority1 == priority2 ? 0 : priority1 < priority2 ? 1 : -1;
  }

  /**
   * Returns the farthest indexed ancestor, scanning the chain from its far end, or the node itself
   * if no ancestor is indexed.
   */
  public final OrderNode resolveAncestor(OrderNode result) {
    final Long[] chain = result.getChain();
    if (chain == null) {
      return result;
    }
    OrderNode anc;
    for (int i = chain.length - 1; i > -1; i --) {
      anc = (OrderNode) orderIndex.get(chain[i]);
      if (anc != null) {
        result = anc;
        break;
      }
    }
    return result;
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareOrders((ListItem) o1, (ListItem) o2);
  }

  /**
   * A later item with the same order id replaces the earlier one in the index.
   */
  public final void rebuildIndex() {
    orderIndex = new Hashtable(items.size());
    for (int i = 0; i < items.size(); i++) {
      OrderNode n = (OrderNode) items.get(i);
      orderIndex.put(n.orderId(), n);
    }
    computeChains(orderIndex);
  }

  public void setItems(List items) {
    this.items = items;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return true;
  }
}
