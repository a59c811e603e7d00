package utils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ListenerList<T> extends CopyOnWriteArrayList<T> {
  /**
   * What to do with each listener. An implementation overrides one of apply, perform or
   * onElement; the others forward to it.
   */
  public interface ElementAction {
    default void apply(Object element) {
      Forwarding.forward(this, () -> perform(element));
    }

    default void perform(Object element) {
      Forwarding.forward(this, () -> onElement(element));
    }

    default void onElement(Object element) {
      Forwarding.forward(this, () -> apply(element));
    }
  }

  /**
   * Stops the forwarding between the ElementAction methods when none of them is overridden.
   */
  static final class Forwarding {
    private static final ThreadLocal<Set<Object>> ACTIVE =
        ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    private Forwarding() {
    }

    static void forward(Object action, Runnable call) {
      Set<Object> active = ACTIVE.get();
      if (!active.add(action)) {
        return;
      }
      try {
        call.run();
      } finally {
        active.remove(action);
      }
    }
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

  /**
   * Gives every listener, in a snapshot taken now, to the action.
   */
  public void notifyListeners(Consumer<? super T> action) {
    for (Iterator<T> it = iterator(); it.hasNext();) {
      action.accept(it.next());
    }
  }
}
