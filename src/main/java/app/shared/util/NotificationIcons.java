package app.shared.util;

import control.AllowedFeatures;
import res.Drawables;

/**
 * Helper class to get the notification icons.
 */
public abstract class NotificationIcons
{

  /**
   * @return the notification icon for the current build
   */
  public static int getIconForState()
  {
    // Internal-only builds get their own icon. showNotificationWithDefaultIcon uses this method.
    return AllowedFeatures.isInternalOnlyBuild() ? Drawables.notification_icon_internal : Drawables.notification_icon;
  }

  /**
   * @return default notification icon
   */
  public static int getDefaultIcon()
  {
    // This fixed icon is used for debug and promotion notifications.
    return Drawables.notification_default;
  }
}
