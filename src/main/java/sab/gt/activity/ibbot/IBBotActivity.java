/*
 * Hosts an IBBotFragment whose arguments are copied from the launching intent's extras, and takes
 * its navigation-root status from those same extras.
 */
package sab.gt.activity.ibbot;

import app.activity.webdriver.WebDrivenFragmentActivity;

public class IBBotActivity extends WebDrivenFragmentActivity<IBBotFragment> {

    @Override
    public IBBotFragment createFragment() {
        final IBBotFragment iBot = new IBBotFragment();
        iBot.setArguments(getIntent().getExtras());
        return iBot;
    }

    @Override
    public boolean isNavigationRoot() {
        return IBBotFragment.isNavigationRootFromBundle(getIntent().getExtras());
    }
}
