package control;

public abstract class Constants {
  /**
   * Shared boxed zero.
   */
  public static final Integer ZERO = Integer.valueOf(0);

  /** Bit of the login flags that says the login timed out on the server. */
  public static final int TIMEOUT_FLAG = 0;
}
