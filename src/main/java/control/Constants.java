package control;

public abstract class Constants {
  /**
   * Shared boxed zero.
   */
  public static final Integer ZERO = Integer.valueOf(0);
}
