package app.shared.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.compat.AndroidResources;
import app.push.PushRegistrationManager;
import res.StringIds;
import text.Logger;
import utils.BaseLogger;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Simple class that manages storage and notification permissions.
 *
 */
public abstract class PermissionsManager
{

  public static final Logger log = new BaseLogger("PermissionsManager");

  /**
   * Static fields initialize in order, so the request codes are read 10, write 20, storage 30 and
   * notification 40.
   */
  public static final AtomicInteger requestCodeSeed = new AtomicInteger();
  public static boolean storageDialogDismissed;
  public static final String[] storagePermissions = {
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  /**
   * Permissions required for getting notification.
   */
  public static final String[] notificationPermissions = {
      Manifest.permission.POST_NOTIFICATIONS
  };

  /**
   * Notification dialog dismissed flag; set when the user confirms the rationale dialog.
   */
  public static boolean notificationDialogDismissed;

  /**
   * The read storage request code.
   */
  public static final int readStorageCode = nextRequestCode();

  /**
   * The write storage request code.
   */
  public static final int writeStorageCode = nextRequestCode();

  /**
   * The overall storage request code.
   */
  public static final int storageRequestCode = nextRequestCode();

  /**
   * Notification permission request codes
   */
  public static final int notificationRequestCode = nextRequestCode();

  /**
   * Notification rationale shown flag.
   *
   * Once true, the notification permission is only checked and no longer requested.
   */
  public static boolean notificationRationaleShown;

  /**
   * Request for permissions for getting notifications.
   * The rationale dialog is shown at most once; once the rationale flow is done,
   * nothing is requested and true is returned only while the permission is missing.
   *
   * @param activity the activity requesting permission
   * @return whether permissions has been requested (true) or permissions already granted (false).
   */
  public static boolean requestNotificationPermissions(Activity activity)
  {
    // Nothing is requested if Google Play services are unavailable or the notification
    // rationale has already been handled: false when already granted, as below
    if (!PushRegistrationManager.isGooglePlayServicesAvailable() || notificationRationaleShown) {
      return !hasNotificationPermission(activity);
    }

    // Mark the rationale as handled if the dialog is no longer pending or no rationale is needed
    Predicate<Object> dialogPendingCheck = o -> isNotificationDialogPending(o);
    // dialogPendingCheck ignores its argument. It only reads notificationDialogDismissed.
    if (!dialogPendingCheck.test(null) || !PermissionsManager.shouldShowRationale(activity, notificationPermissions)) {
      notificationRationaleShown = true;
    }

    // 204 is the dialog id that createPermissionDialog and removeDialog use for notifications.
    return requestPermissionsWithRationale(activity,
                                           notificationRequestCode,
                                           notificationPermissions,
                                           204,
                                           dialogPendingCheck);
  }

  public static boolean requestPermissionsWithRationale(Activity activity,
                                                         int requestCode,
                                                         String[] permissions,
                                                         int dialogId,
                                                         Predicate<Object> sourceEventCheck)
  {
    final boolean permissionsRequested;

    if (hasPermissions(activity, permissions))
    {
      permissionsRequested = false;
    }
    else if (sourceEventCheck.test(null) && PermissionsManager.shouldShowRationale(activity, permissions))
    {
      // Only the rationale dialog is shown here. The system request waits until the user accepts
      // it.
      activity.showDialog(dialogId);
      permissionsRequested = true;
      log.log(".requestStoragePermissionsIfNeeded permissions rationale dialog shown for permissions: " + PermissionsManager.joinPermissions(permissions));
    }
    else
    {
      ActivityCompat.requestPermissions(activity, permissions, requestCode);
      permissionsRequested = true;
      log.log(".requestStoragePermissionsIfNeeded permissions " + PermissionsManager.joinPermissions(permissions) + "requested");
    }

    return permissionsRequested;
  }

  public static boolean shouldShowRationale(final Activity activity,
                                 final String[] permissions)
  {
    for (final String permission : permissions)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
      {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Sets 'storageDialogDismissed' to either 'true' or 'false'.
   *
   * @param dismissed
   *          true if dialog is dismissed, false otherwise.
   */
  public static void setStorageDialogDismissed( final boolean dismissed )
  {
    storageDialogDismissed = dismissed;
  }


  /**
   * Checks if user has the required notification permission.
   *
   * @return true if permission is granted, false otherwise
   */
  public static boolean hasNotificationPermission(final Context context)
  {
    return hasPermissions(context, notificationPermissions);
  }

  /**
   * Determines whether permissions have been granted for getting notifications based on passed permissions from
   * onRequestPermissionsResult callback
   *
   * @param permissions  The requested permissions.
   * @param grantResults The perm results. 0 (PERMISSION_GRANTED) or -1 (PERMISSION_DENIED)
   * @return true if the notification permissions have been granted, false otherwise.
   */
  public static boolean isNotificationGranted (
      final String[] permissions,
      final int[] grantResults
  )
  {
    return allPermissionsGranted(notificationPermissions, permissions, grantResults);
  }

  /**
   * Checks if user has the given permissions.
   * 
   * @param context
   *          the application's context
   * @param permissions
   *          the permissions to check
   * @return true if permissions are granted, false otherwise
   */
  public static boolean hasPermissions(final Context context, final String[] permissions)
  {
    for( final String permission : permissions )
    {
      if( ContextCompat.checkSelfPermission( context, permission ) != PackageManager.PERMISSION_GRANTED )
      {
        return false;
      }
    }
    return true;
  }

  public static boolean allPermissionsGranted(final String[] requiredPermissions,
                                               final String[] permissions,
                                               final int[] grantResults)
  {
    final List<String> permissionList = Arrays.asList(permissions);

    // Ensure all required permissions have been granted.
    for (String rp : requiredPermissions)
    {
      // A required permission missing from the results counts as denied. grantResults must line up
      // index by index with permissions.
      int idx = permissionList.indexOf(rp);
      if (idx == -1)
      {
        return false;
      }

      if (grantResults[idx] != PackageManager.PERMISSION_GRANTED)
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Determines whether storage permissions have been granted based on passed permissions from
   * onRequestPermissionsResult callback
   *
   * From Android 11 on, the storage permissions are treated as granted.
   *
   * @param permissions
   *          The requested permissions.
   * @param grantResults
   *          The perm results. 0 (PERMISSION_GRANTED) or -1 (PERMISSION_DENIED)
   * @return true if the permissions have been granted, false otherwise.
   */
  public static boolean isStorageGranted( final String[] permissions,
      final int[] grantResults )
  {
    // From Android 11 (R) on, storage is reported as granted without looking at the results.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || allPermissionsGranted(storagePermissions, permissions, grantResults);
  }

  /**
   * Checks whether the storage permissions are still missing (never from Android 11 on, as in
   * isStorageGranted).
   *
   * @param activity the activity that needs storage access
   * @return true if a storage permission has not been granted
   */
  public static boolean lacksStoragePermissions(final Activity activity)
  {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !hasPermissions(activity, storagePermissions);
  }

  /**
   * Requests the storage permission if it hasn't been granted.
   * <p>
   * If the permission has not been granted, either the rationale dialog or the system's
   * permission dialog will appear. From Android 11 on, this method does nothing.
   *
   * @param activity
   *          the activity requesting permissions
   * @return whether permissions has been requested (true) or permissions already granted (false).
   */
  public static boolean requestStoragePermissions( final Activity activity )
  {
    boolean reqd = false;

    // legacyStorageCondition
    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R )
    {
      reqd = requestPermissionsWithRationale(activity,
                                             storageRequestCode,
                                             storagePermissions,
                                             189,
                                             o -> isStorageDialogPending(o));
    }

    return reqd;
  }

  /**
   * Notify when user confirm the rationale for the notification dialog.
   *
   * This method will:
   * <ol>
   *   <li>Assume dialog shown</li>
   *   <li>Requests notification permission</li>
   *   <li>Dismisses the dialog</li>
   * </ol>
   *
   * @param activity the activity associated with dialog
   */
  public static void onNotificationRationaleAccepted(Activity activity)
  {
    // The dismissed flag is set before requesting again. The pending check then fails, so the
    // system dialog is requested instead of the rationale reappearing.
    setNotificationDialogDismissed(true);

    // Requests permission
    requestNotificationPermissions(activity);

    // Dismisses the dialog from the screen
    activity.removeDialog(204);
  }

  public static void invokeNotificationDialogAction(Runnable runnable, DialogInterface dialog, int which)
  {
    runnable.run();
  }

  public static void invokeNotificationDialogCancel(Runnable runnable, DialogInterface dialog)
  {
    runnable.run();
  }

  /**
   * Notify when user confirm the rationale for the storage dialog.
   *
   * This method will:
   * <ol>
   *   <li>Assume dialog shown</li>
   *   <li>Requests Storage permission</li>
   *   <li>Dismisses the dialog</li>
   * </ol>
   *
   * @param activity the activity associated with dialog
   */
  public static void onStorageRationaleAccepted(Activity activity)
  {
    // The dismissed flag is set before requesting again, so the system dialog is requested instead
    // of the rationale.
    setStorageDialogDismissed(true);

    // Requests permission
    requestStoragePermissions(activity);

    // Dismisses the dialog from the screen
    activity.removeDialog(189);
  }

  public static void invokeStorageDialogAction(Runnable runnable, DialogInterface dialog, int which)
  {
    runnable.run();
  }

  public static void invokeStorageDialogCancel(Runnable runnable, DialogInterface dialog)
  {
    runnable.run();
  }

  /**
   * Creates the permission rationale dialog for the given id.
   *
   * @param dialogId the id of the dialog
   * @param activity the activity which will call the dialog.
   * @return the dialog display-able or null
   */
  public static Dialog createPermissionDialog(int dialogId, final Activity activity) {
    switch (dialogId) {
      case 204: {
        // The Android 13 rationale dialog for notification permissions
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {

          Runnable runnable = () -> onNotificationRationaleAccepted(activity);
          return BaseUIUtil.newAlertDialogBuilder(activity)
              .setTitle(AndroidResources.getString(StringIds.notification_permission_title))
              .setMessage(AndroidResources.getString(StringIds.notification_permission_message))
              .setPositiveButton(StringIds.ok, (dialog, which) -> {
                invokeNotificationDialogAction(runnable, dialog,which);
              })
              .setOnCancelListener(
                  dialog -> {
                    invokeNotificationDialogCancel(runnable, dialog);
                  }
              )
              .create();
        }
        break;
      }
      case 189: {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          Runnable runnable = () -> onStorageRationaleAccepted(activity);
          // The rationale dialog for permissions
          return BaseUIUtil.newAlertDialogBuilder(activity)
              .setTitle(AndroidResources.getString(StringIds.storage_permission_title))
              .setMessage(AndroidResources.getStringWithArgs(StringIds.storage_permission_message, "${mobileTws}"))
              .setPositiveButton(StringIds.ok,(dialog, which) ->
                  invokeStorageDialogAction(runnable, dialog,which)
              )
              .setOnCancelListener(
                  dialog -> invokeStorageDialogCancel(runnable, dialog)
              )
              .create();
        }
        break;
      }
    }
    // Returns null for unknown ids, and for a known id when the SDK condition does not hold.
    return null;
  }

  public static String joinPermissions(String[] permissions)
  {
    StringBuilder permissionListBuilder = new StringBuilder();
    for (String permission : permissions)
    {
      permissionListBuilder.append(permission);
      permissionListBuilder.append(",");
    }

    // Trim the trailing comma added above
    return permissionListBuilder.length() > 0 ? permissionListBuilder.substring(0, permissionListBuilder.length() - 1) : "";
  }

  /**
   * Returns unique request codes.
   *
   * @return unique request code
   */
  public static int nextRequestCode()
  {
    // Each call returns the seed after adding 10, so codes are unique for the life of the process.
    return requestCodeSeed.addAndGet( 10 );
  }

  /**
   * Checks if the storage permission rationale dialog is pending.
   *
   * @param spid
   *          ignored
   * @return true if the permissions dialog is pending
   */
  public static boolean isStorageDialogPending(Object spid )
  {
    return ( storageDialogDismissed == false );
  }

  /**
   * Checks if the notification permission rationale dialog is pending.
   *
   * @param spid
   *          ignored
   * @return true if the permissions dialog is pending
   */
  public static boolean isNotificationDialogPending(Object spid)
  {
    return !notificationDialogDismissed;
  }

  /**
   * Sets 'notificationDialogDismissed' to either 'true' or 'false'.
   *
   * @param dismissed
   *          true if dialog is dismissed, false otherwise.
   */
  public static void setNotificationDialogDismissed(final boolean dismissed)
  {
    notificationDialogDismissed = dismissed;
  }

}
