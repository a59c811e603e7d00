/*
 * Base activity for a leaf screen that hosts one web-app fragment with an account selector and
 * passes host events on to it. Back presses, new intents, layout changes, nav-menu clicks and
 * privacy-mode setup each fetch the current fragment and hand the event to it when one is
 * attached. The superclass handles the nav-menu click and privacy-mode setup when no fragment is
 * attached. Theming, wide screen and tooltips are on, the launchpad is off, and isNavigationRoot
 * is final and false, so subclasses cannot make this a root.
 */
package sab.gt.activity.melneno.restapiwebapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.NavigationHost;
import app.activity.base.NavigationRootHost;
import app.activity.navmenu.NavMenuController;
import sab.gt.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;

public abstract class BaseLeafWebActivityAccountSelectorAware< Frag extends BaseContainerForWebAppWithAccountSelector >
	extends BaseSingleFragmentActivity< Frag >
	implements NavigationRootHost, NavigationHost {

	@Override
	public boolean enableImpactTradeLaunchpad()
	{
		return false;              //  subclasses may override if desired
	}

	@Override
	public boolean supportsTheming()
	{
		return true;
	}

	@Override
	public boolean supportsWideScreen()
	{
		return true;
	}

	/**
	 *  @return  false here since this is never the navigation root.
	 */
	@Override
	public final boolean isNavigationRoot()
	{
		return false;
	}

	@Override
	public boolean supportsTooltips()
	{
		return true;
	}

	/**
	 *  Closes this activity, or falls back to the navigation drawer when it is
	 *  the navigation root.
	 */
	@Override
	public void finishWebAppActivity()
	{
		if( isNavigationRoot() ) {
			NavMenuController.handleBackFallback( this, navigationDrawer() );
		}
		else {
			// Finishing with RESULT_OK and an empty intent lets a caller that used
			// startActivityForResult see a normal completion.
			setResult( Activity.RESULT_OK, new Intent() );
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		BaseContainerForWebAppWithAccountSelector fragment = fragment();

		// With no fragment attached the back press is dropped; the activity finishes only when the
		// fragment returns false.
		if( fragment != null ) {
			// Pass the back button to the fragment first.
			if( ! fragment.onBackPressed() ) {
				// The fragment did not handle it.

				finishWebAppActivity();
			}
		}
	}

	@Override
	public void onNewIntentGuarded( Intent intent )
	{
		super.onNewIntentGuarded( intent );

		BaseContainerForWebAppWithAccountSelector fragment = fragment();

		if( fragment != null ) {
			fragment.onNewIntent( intent );
		}
	}

	@Override
	public void onLayoutChanged( //  from OnLayoutChangeListener
		View v,
		int left,
		int top,
		int right,
		int bottom,
		int oldLeft,
		int oldTop,
		int oldRight,
		int oldBottom )
	{
		super.onLayoutChanged( v,
			left, top, right, bottom,
			oldLeft, oldTop, oldRight, oldBottom );

		BaseContainerForWebAppWithAccountSelector fragment = fragment();

		if( fragment != null ) {
			fragment.onLayoutChanged(
				v,
				left,
				top,
				right,
				bottom,
				oldLeft,
				oldTop,
				oldRight,
				oldBottom );
		}
	}

	@Override
	public void onNavMenuClick( View v )
	{
		final BaseContainerForWebAppWithAccountSelector fragment = fragment();

		if( fragment != null ) {
			final Boolean fragmentTookAction = fragment.onNavMenuClick( v );

			// The fragment's answer has three states: true runs the superclass back handling,
			// false lets the superclass handle the menu click, and null means nothing more happens
			// here.
			if( fragmentTookAction != null ) {
				if( fragmentTookAction ) {
					super.onBackPressed();
				}
				else {
					super.onNavMenuClick( v );
				}
			}
		}
		else {
			super.onNavMenuClick( v );
		}
	}

	@Override
	public void setupPrivacyMode()
	{
		final BaseContainerForWebAppWithAccountSelector fragment = fragment();

		if( fragment != null ) {
			// The fragment decides whether the privacy-mode toggle is enabled; the superclass
			// default is used only when no fragment is attached.
			setupPrivacyMode( fragment.isPrivacyModeToggleEnabled() );
		}
		else {
			super.setupPrivacyMode();
		}
	}
}
