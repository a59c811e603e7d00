/*
 * Activity interface tied to a RootContainerActivity that opts out of telemetry and, on detach
 * cleanup, refreshes the bottom navigation when the root's adapter is a BottomNavMenu.
 */
package sab.gt.activity.main;

import app.activity.base.BaseActivity;
import app.activity.navmenu.BottomNavMenu;

public class Refresher extends BaseActivity.ActivityInterface {

	private final RootContainerActivity rootActivity;

	public Refresher(RootContainerActivity rootActivity) {
		// Qualified super call: binds this inner-class instance to the given activity as its
		// enclosing instance.
		rootActivity.super();
		this.rootActivity = rootActivity;
	}


	@Override
	public boolean notifiesTelemetry() {
		return false;
	}


	@Override
	public void onDetachCleanup() {
		if (RootContainerActivity.accessBottomNavigationAdapter(this.rootActivity) instanceof BottomNavMenu) {
			((BottomNavMenu) RootContainerActivity.accessBottomNavigationAdapter(this.rootActivity)).refreshBottomNav();
		}
	}
}
