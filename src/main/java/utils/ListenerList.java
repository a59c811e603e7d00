package utils;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerList extends CopyOnWriteArrayList {
  public interface ElementAction {
    void apply(Object element);
  }

  /**
   * Iterates over a snapshot, so listeners added or removed during the loop do not affect this
   * pass.
   */
  public void forEachElement(ElementAction action) {
    for (Iterator it = iterator(); it.hasNext();) {
      action.apply(it.next());
    }
  }
}
