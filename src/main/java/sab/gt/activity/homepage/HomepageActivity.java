/*
 * Hosts a HomepageFragment as a web-driven screen and hands config items and title to it. The
 * launching intent's extras become the fragment's arguments at creation, and again on every later
 * intent, after which the fragment handles that intent. Toolbar navigation uses the requested
 * drawable only when the screen is opened in root; otherwise it shows a back arrow.
 */
package sab.gt.activity.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import app.activity.webdriver.WebDrivenFragmentActivity;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.ui.TwsToolbar;

public class HomepageActivity extends WebDrivenFragmentActivity<HomepageFragment>
{
	@Override
	public HomepageFragment createFragment() {
		HomepageFragment hpf = new HomepageFragment();
		// Null extras give the fragment null arguments.
		hpf.setArguments(getIntent().getExtras());
		return hpf;
	}

	@Override
	public List<PageConfigContext> configItemsList() {
		return fragment().configItemsList();
	}

	@Override
	public int customTitleLayoutId() {
		return R.layout.window_title_root_container;  
	}

	@Override
	public boolean isNavigationRoot() {
		return openInRoot();
	}

	@Override
	public boolean isTransparent() {
		return true;
	}

	@Override
	public void onNewIntentGuarded(Intent intent) {
		super.onNewIntentGuarded(intent);
		HomepageFragment hpf = fragment();
    	// With no fragment attached, a new intent gets only the base handling.
    	if (hpf != null)
    	{
    		Bundle args = (intent != null) ? intent.getExtras() : null;
    		hpf.setArguments(args);
    		hpf.onNewIntent();
    		logger().log("onNewIntentGuarded:" + ((args != null) ? args.keySet() : "null"));
    	}
	}

	@Override
	public void onResumeGuarded() {
		super.onResumeGuarded();
        // The title is read again from the fragment on each resume, so a configure-menu state
        // change shows up here.
        setTitle(fragment().getTitle(), fragment().getTitleView());
	}

	@Override
	public void setNavigationType(TwsToolbar.NavDefaultDrawable type) {
		// For example, a drawer drawable asked for outside root becomes BACK.
		getTwsToolbar().setNavigationType(openInRoot() ? type : TwsToolbar.NavDefaultDrawable.BACK);
	}

	@Override
	public void setTitle(String title, int titleView) {
		TwsToolbar toolbar = getTwsToolbar();
		if (toolbar != null) {
			// A titleView of 0 keeps the current title view; the text is still set.
			if (titleView != 0) {
				View wov = getLayoutInflater().inflate(titleView, null);
				toolbar.setTitleView(wov);
			}
			
			toolbar.setTitleText(title);
		}
	}

	@Override
	public boolean subscribeOnResumeEvent() {
		return false;
	}

}
