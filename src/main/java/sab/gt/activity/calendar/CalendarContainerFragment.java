/*
 * Wraps CalendarFragment and decides whether the account selector appears. On first creation the
 * selector is enabled only when a CALENDAR REST descriptor exists and no relative URL was passed.
 * The decision is saved under its own key and reused on recreation, not recomputed. Search goes to
 * the child fragment, and account changes are not pushed into the web app.
 */
package sab.gt.activity.calendar;

import android.app.Activity;
import android.os.Bundle;

import app.shared.util.WebHtmlUtil;
import app.shared.web.WebAppParams;
import sab.gt.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

import text.CoreUtils;

import webdriver.RestWebAppDescriptor;
import webdriver.RestWebAppType;

public class CalendarContainerFragment extends ContainerForWebAppWithAccountSelector<CalendarFragment> {

    private final String REST_WEBAPP_PRESENT = "Calendar.Show.Account.Selector";
    private boolean m_showAccountSelector;


    @Override
    public boolean startSearch(Activity activity) {
        // Returns false while no child fragment exists yet.
        return m_childFragment != null ? m_childFragment.startSearch(activity) : false;
    }

    @Override
    public boolean showWaterMark() {
        return false;
    }


    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A restored instance keeps the flag it had rather than re-evaluating the descriptor
            // and URL.
            m_showAccountSelector = savedInstanceState.getBoolean(REST_WEBAPP_PRESENT, false);
        } else {
            final WebAppParams urlData = WebHtmlUtil.getWebAppUrlData(getArguments());
            final String relativeUrl = urlData != null ? urlData.getRelUrl() : null;
            // For example, a starter called without a relative URL and with a calendar descriptor
            // present enables the selector, while any non-empty relative URL disables it.
            m_showAccountSelector = RestWebAppDescriptor.byType(RestWebAppType.CALENDAR) != null && CoreUtils.isEmpty(relativeUrl);
        }
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putBoolean(REST_WEBAPP_PRESENT, m_showAccountSelector);
    }

    @Override
    public CalendarFragment createChildWebAppFragment() {
        return CalendarFragment.getCalendarFragmentInstance(getArguments());
    }

    @Override
    public boolean accountChooserEnabled() {
        return m_showAccountSelector;
    }


    @Override
    public long accountChooserAllocations() {
        return 2L;
    }

    @Override
    public boolean changeAccountInApp() {
        //For calendar we do not have to change account in app
        return false;
    }
}
