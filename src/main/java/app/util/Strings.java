package app.util;

public abstract class Strings {
  public static int compareStrings(String first, String second) {
    int result;
    if (first == null) {
      result = second == null ? 0 : -1;
    } else {
      result = second == null ? 1 : first.compareTo(second);
    }
    return result;
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isPositive(int val) {
    return val > 0 && val != Integer.MAX_VALUE;
  }

  /** The elements in their set's order, joined: the key a group of notification types is kept under. */
  public static String join(java.util.Set<?> values) {
    return TextUtils2.join(values);
  }

  public static boolean isValidKey(String key) {
    return cookie.CookieReader.hasContent(key);
  }
}
