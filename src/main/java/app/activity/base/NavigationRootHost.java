package app.activity.base;

/** Activities can identify themselves as navigation roots. */
public interface NavigationRootHost extends ActivityMarker {
  /**
   * Whether this activity is a navigation root.
   */
  boolean isNavigationRoot();
}
