package app.shared.fyi;

import app.activity.base.ActivityHost;

/**
 * The notifications screen with all its tabs (sab.gt.activity.fyi.NotificationFragment): the pager
 * adapter asks it for the bulletin and push message fragments besides the FYI one.
 */
public interface FyiFragmentsProvider extends FyiFragmentProvider {
    ActivityHost bulletinFragment();

    ActivityHost twsPushFragment();
}
