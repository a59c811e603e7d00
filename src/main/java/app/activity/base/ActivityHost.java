/*
 * Contract between a BaseSubscription and the screen that hosts it, giving the subscription the
 * activity, fragment, views and its own subscription object. Most members are default methods, so
 * a host overrides only what differs: menus, notifications, search and feedback are allowed by
 * default, while telemetry, bulletins and dialog creation are declined. Only the view, activity,
 * fragment and subscription getters, dialog preparation and the storage permission callback have
 * no default and must be written by each host.
 */
package app.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import control.Control;

import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.bulletin.BulletinsMessageHandler;
import app.shared.ui.TwsToolbar;

import telemetry.TelemetryAppComponent;

/**
 * What a {@link BaseSubscription} needs from the screen hosting it.
 */
public interface ActivityHost extends FeedbackCapable, BaseUiActivity {

  Activity getActivity();

  /**
   * Nullable, so callers must handle a missing activity rather than rely on getActivity.
   */
  @Nullable
  Activity getActivityIfSafe();

  Fragment getFragment();

  @Nullable
  default Bundle savedInstanceState() {
    return null;
  }

  View findViewById(int id);

  BaseSubscription getSubscription();

  default void attachAsDelegateToParent(BaseSubscription fragmentSubscription) {}

  default void beforeThreeDotMenuAction() {
  }


  default boolean allowThreeDotMenu() {
    return true;
  }

  default boolean allowNotificationsOnToolbar() {
    // Follows the cached notification setting of the shared Control instance rather than a
    // per-screen flag.
    return Control.getInstance().getCacheManager().isNotificationsAllowed();
  }

  @Nullable
  default TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
    return null;
  }

  @Nullable default String extraDataForPersistent() {
    return null;
  }

  default void onResultCancel() {}

  /**
   * Returns true by default, so a host that never reconfigures reports success without touching
   * the activity.
   */
  default boolean reconfigureIfNeeded(FragmentActivity activity, Bundle savedInstanceState) {
    return true;
  }

  default void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {}

  default boolean notifiesTelemetry() {
    return false;
  }

  default TelemetryAppComponent getTelemetryAppComponent() {
    // Returns the Empty component instead of null, so callers can use the result without a null
    // check.
    return TelemetryAppComponent.Empty;
  }

  /**
   * False means the host did not act on the bulletin update.
   */
  default boolean onBulletinsUpdated(BulletinsMessageHandler bulletins) {
    return false;
  }

  @Nullable
  default Dialog onCreateDialog(int dlgId, Bundle bundle, Activity activityIfSafe) {
    return null;
  }

  boolean onPrepareDialog(int dlgId, Dialog dlg, Bundle args);

  void storagePermissionsChanged(boolean hasStorageAccess);

  default boolean allowGlobalSearch() {
    return true;
  }

  default boolean accountChooserRespectPrivacyMode() {
    return true;
  }
}
