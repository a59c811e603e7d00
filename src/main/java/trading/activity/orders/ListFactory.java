/*
 * Wraps one object in an unmodifiable one-element list.
 */
package trading.activity.orders;

import app.contract2.UnmodifiableLists;

import java.util.List;

public abstract class ListFactory {
  public static List listOf(Object item) {
    return UnmodifiableLists.toUnmodifiableList(new Object[] {item});
  }
}
