/*
 * Starts and hosts the calendar screen. The static starters pack an optional relative URL into
 * WebAppParams under the web-app extra, and createFragment passes all intent extras to
 * CalendarContainerFragment as its arguments, so the container and the calendar fragment read the
 * same params. The activity uses a coordinator-layout root and a back/search/menu title bar with
 * no bottom navigation. It refreshes the toolbar whenever a hosted fragment resumes and routes the
 * search button to the container's startSearch.
 */
package sab.gt.activity.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import sab.gt.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import app.shared.web.WebAppParams;

import sab.gt.app.R;

public class CalendarActivity extends BaseLeafWebActivityAccountSelectorAware<CalendarContainerFragment>

{
    public static void startCalendarActivity(Context context) {
        // A null relative URL lets the container enable the account selector when a calendar REST
        // descriptor exists.
        startCalendarActivity(context, null);
    }

    public static void startCalendarActivity(Context context, String relativeUrl) {
        final Intent intent = new Intent(context, CalendarActivity.class);
        WebAppParams params = new WebAppParams().setRelUrl(relativeUrl);
        intent.putExtra("sab.gt.activity.webapp.url.data", params);
        context.startActivity(intent);
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back_search_3dot;
    }

    @Override
    public boolean isFeatureBottomNavMenu() {
        return false;
    }

    @Override
    public void onFragmentResumed(ActivityHost fragment) {
        super.onFragmentResumed(fragment);
        refreshToolbar();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        // The fragment is looked up at click time rather than when the listener is created.
        return view -> fragment().startSearch(CalendarActivity.this);
    }

    @Override
    public CalendarContainerFragment createFragment() {
        final CalendarContainerFragment fragment = new CalendarContainerFragment();
        // The extras carry the WebAppParams put there by startCalendarActivity.
        final Bundle args = getIntent().getExtras();
        fragment.setArguments(args);
        return fragment;
    }
}
