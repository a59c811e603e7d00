/*
 * Hosts the quotes screen as a single-fragment activity that creates a QuotesFragment from the
 * launching intent's extras. Many host calls are routed to that fragment: config items, search,
 * subscription, page tracker, adapter, title and the import dialog. It reports a transparent
 * window and support for wide screen, theming and tooltips. Back navigation and the nav-menu
 * button depend on whether this activity is a navigation root; when it is not, the menu button
 * acts as back.
 */
package app.activity.quotes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import control.Control;

import java.util.List;

import app.activity.base.BaseActivityController;
import app.activity.base.BaseActivityDelegate;
import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.CollapseController;
import app.activity.base.Describable;
import app.activity.base.NavigationRootHost;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

import app.quotes.QuotesAdapter;
import app.quotes.QuotesDataHost;
import app.quotes.QuotesHost;
import app.quotes.QuotesPageTracker;

import app.root.RootActivityHolder;

public class QuotesActivity extends BaseSingleFragmentActivity<BaseRegularQuotesFragment> implements Describable, QuotesHost, NavigationRootHost {

    @Override
    public BaseRegularQuotesFragment createFragment() {
        QuotesFragment result = new QuotesFragment();
        result.setArguments(getIntent().getExtras());
        return result;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        return fragment().configItemsList();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_privacy_3dot;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public BaseActivityController createBaseActivityLogic(BaseActivityController.ActivityHost host) {
        // The delegate's dialog decision is taken from the fragment's import dialog check and
        // returned unchanged.
        return new BaseActivityDelegate(host) {
            @Override
            public boolean displayDialogIfNeeded() {
                return QuotesActivity.this.fragment().displayImportDialogIfNeeded();
            }
        };
    }

    @Override
    public RootActivityHolder description() {
        return new RootActivityHolder(QuotesActivity.class);
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }
    
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The title is refreshed from the fragment on every resume, after the base has resumed.
        setTitle(fragment().getTitle());
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // The result is logged for debugging only while control is globally paused.
        if (Control.isGlobalPaused()) {
            MessageUtils.logDebug("QuotesActivity.onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);
        }
        // The upper 16 bits must be zero. requestCode 5 gives 5 >> 16 = 0 and passes, while 65541
        // gives 1 and is skipped. Negative codes shift to -1 and are skipped too.
        boolean secondaryResultReceived = (requestCode >> 16) == 0;
        // The fragment receives the result only if it is OK, carries data, passes the request-code
        // check and no collapse is pending. The base still handles every result afterwards.
        if( (data != null) && (resultCode == RESULT_OK) && (data != null) && secondaryResultReceived && ! CollapseController.getInstance().isCollapsePending()) {
            fragment().setActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }


    @Override
    public void startSearch() {
        fragment().startSearch(this);
    }

    @Override
    public QuotesDataHost quotesSubscription() {
        return fragment().quotesSubscription();
    }

    @Override
    public QuotesPageTracker pageTracker() {
        return fragment().pageTracker();
    }

    @Override
    public QuotesAdapter getIQuotesAdapter() {
        return fragment().getIQuotesAdapter();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The toolbar shows back navigation according to whether this instance is a navigation
        // root.
        BaseUIUtil.setBackNavigation(getTwsToolbar(), isNavigationRoot());
    }

    @Override
    public void onNavMenuClick(View button) {
        if (isNavigationRoot()) {
            super.onNavMenuClick(button);
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onNoPaperAccountDisclaimerDialogNeeded(BaseActivityController controller) {
        MessageUtils.logInfo("onNoPaperAccountDisclaimerDialogNeeded()");
        // The default disclaimer is shown only when the fragment did not display its import
        // dialog.
        if (!fragment().displayImportDialogIfNeeded()) {
            super.onNoPaperAccountDisclaimerDialogNeeded(controller);
        }
    }
}
