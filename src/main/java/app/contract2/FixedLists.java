/*
 * Makes an unmodifiable three-element list; any null argument throws NullPointerException.
 */
package app.contract2;

import java.util.List;

public abstract class FixedLists {
   public static List ofThree(Object first, Object second, Object third) {
      return UnmodifiableLists.toUnmodifiableList(new Object[]{first, second, third});
   }
}
