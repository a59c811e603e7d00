package res;

/**
 * This holder is abstract so it cannot be instantiated directly. It exists only to carry the
 * constant.
 */
public abstract class StringIds {

  /**
   * This is a compile-time constant, so callers inline its value and must be recompiled if it
   * changes.
   */
  public static final int stringId = 2132017152;

}
