package version;

public abstract class Constants {

  /**
   * A typed null constant for places that need a named null String.
   */
  public static final String NULL_VALUE=null;
}
