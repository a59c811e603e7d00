/*
 * Decides once, at construction, whether an allocation entry can be offered, and keeps the result
 * in four final fields that the getters return unchanged. An entry is offered only when user
 * storage exists, the user is logged in, the build is not a mobile build, the subscription is
 * neither expired nor pending, and the first account has an allocation. A feature flag and the
 * build type then choose one of two intents. If either branch is not taken, the intent is null and
 * hasIntent reports false.
 */
package app.allocation;

import app.config.AppServices;

import account.Account;
import account.AllocationDataHolder;

import android.content.Context;
import android.content.Intent;

import control.AllowedFeatures;
import control.Control;

import res.Drawables;
import res.StringIds2;

import shared.app.BaseClient;
import app.shared.persistent.UserPersistentStorage;

import utils.FeaturesHelper;

public class AllocationLauncher {

  public final Account account;
  public final int mode;
  public final int kind;
  public final Intent intent;

  public AllocationLauncher(Context context) {
    FeaturesHelper helper = FeaturesHelper.getInstance();
    if (UserPersistentStorage.getInstance() != null) {
      if (BaseClient.getInstance().isLoggedIn() && !Control.isMobileBuild() &&
          !Control.getInstance().getSubscriptionStore().isExpired() && !Control.getInstance().getSubscriptionStore().isPending()) {
        Account current = AllocationDataHolder.getFirstAccount();
        if (current != null && current.hasAllocation()) {
          // This branch is checked first, so it wins whenever both flags are on and the build is
          // not internal, or is internal but non-standard.
          if (helper.isAllocationEnabled() && (!AllowedFeatures.isInternalBuild() || AllowedFeatures.isNonStandardBuild())) {
            intent = AppServices.activityRegistry().friendReferralIntent(context);
            mode = StringIds2.allocation;
            kind = Drawables.allocation;
            account = current;
            return;
          }
          else if (helper.isAltAllocationEnabled() && AllowedFeatures.isInternalBuild()) {
            intent = AppServices.activityRegistry().impactFriendReferralIntent(context);
            // The alternate branch sets the intent and account but leaves the text and drawable
            // ids at 0.
            mode = 0;
            kind = 0;
            account = current;
            return;
          }
        }
      }
    }
    // Every failed condition falls through to here. Each success branch returns early because
    // every final field must be assigned exactly once on each path.
    intent = null;
    mode = 0;
    kind = 0;
    account = null;
  }

  public Account getAccount() {
    return account;
  }

  public int getMode() {
    return mode;
  }

  public int getKind() {
    return kind;
  }

  public Intent getIntent() {
    return intent;
  }

  public boolean hasIntent() {
    return intent != null;
  }
}
