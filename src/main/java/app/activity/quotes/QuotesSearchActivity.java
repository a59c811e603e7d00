/*
 * Quotes activity for search results: its fragment is a search fragment that gets this activity's
 * intent extras as arguments. It is not a navigation root, uses the back-style title bar, and its
 * navigation button acts as back. It offers no options menu, tooltips or search click listener.
 */
package app.activity.quotes;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import sab.gt.app.R;

public class QuotesSearchActivity extends QuotesActivity{
	@Override
	public BaseRegularQuotesFragment createFragment() {
		QuotesSearchFragment frg = new QuotesSearchFragment();
		frg.setArguments(getIntent().getExtras());
		return frg;
	}


	public QuotesSearchActivity() {
	}

	@Override
	public boolean supportsTooltips() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		super.onCreateGuarded(savedInstanceState);
		View label = findViewById(R.id.header_label);
		if(label != null){
			label.setBackgroundDrawable(null);
		}
	}

	@Override
	public boolean isNavigationRoot() {
		return false;
	}

	@Override
	public int customTitleLayoutId() {
		return R.layout.window_title_default_back;
	}

	@Override
	public void onNavMenuClick(View view) {
		onBackPressed();
	}

	@Override
	public View.OnClickListener getSearchClickListener() {
		return null;
	}
}
