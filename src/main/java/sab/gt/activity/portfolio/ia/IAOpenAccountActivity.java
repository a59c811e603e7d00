/*
 * Opens the account-opening web page by creating an IAOpenAccountFragment that gets the launching
 * intent's extras as its arguments.
 */
package sab.gt.activity.portfolio.ia;

import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;

/**
 * Activity displaying site for opening account
 */
public class IAOpenAccountActivity extends Gen2WebViewActivity {

    @Override
    public Gen2WebViewFragment createFragment() {
        IAOpenAccountFragment fragment = new IAOpenAccountFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
