package app.contract2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class UnmodifiableLists {
   // Rejects null elements.
   public static List toUnmodifiableList(Object[] items) {
      ArrayList list = new ArrayList(items.length);

      for (Object item : items) {
         list.add(Objects.requireNonNull(item));
      }

      return Collections.unmodifiableList(list);
   }

   // Keeps null elements (a copy of the array, so later writes to it do not show).
   public static List listOf(Object[] items) {
      return Collections.unmodifiableList(new ArrayList(Arrays.asList(items)));
   }
}
