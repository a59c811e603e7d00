/*
 * Value orderings for sort columns, with two shared instances that order strings and doubles in
 * their natural order.
 */
package app.sorting;

public abstract class ValueComparator {
  public abstract int compareValues(Object o1, Object o2);

  public static ValueComparator STRING_ORDER = new StringComparator();

  /**
   * Strings compare naturally. A string sorts above any non-string, so ("a", 5.0) gives 1, and two
   * non-strings, null included, give 0.
   */
  public static class StringComparator extends ValueComparator {
    @Override
    public int compareValues(Object o1, Object o2) {
      int result = 0;
      if (o1 instanceof String) {
        if (o2 instanceof String) {
          result = ((String) o1).compareTo((String) o2);
        } else {
          result = 1;
        }
      } else if (o2 instanceof String) {
        result = -1;
      }
      return result;
    }
  }

  public static ValueComparator DOUBLE_ORDER = new DoubleComparator();

  /**
   * Same rule for Double values: non-Doubles, null included, sort below Doubles and compare equal
   * to each other.
   */
  public static class DoubleComparator extends ValueComparator {
    @Override
    public int compareValues(Object o1, Object o2) {
      int result = 0;
      if (o1 instanceof Double) {
        if (o2 instanceof Double) {
          result = ((Double) o1).compareTo((Double) o2);
        } else {
          result = 1;
        }
      } else if (o2 instanceof Double) {
        result = -1;
      }
      return result;
    }
  }
}
