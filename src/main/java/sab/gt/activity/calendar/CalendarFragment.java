/*
 * Calendar web app fragment built on RestWebAppFragment, whose CalendarFragmentSubscription holds
 * the WebAppParams that drive the page. A contract search starts a local search activity; the
 * chosen conidEx comes back through onActivityResultGuarded, goes into the params, becomes a
 * relative URL in updateInitData, and triggers a resubscribe. Two transient modes, filters shown
 * and search result (the subscription reports an empty calendar), change back and navigation: both
 * first close the filters, then clear the contract, before falling back to the base. The retained
 * instance reads open_in_root from its arguments to decide whether it acts as a navigation root.
 */
package sab.gt.activity.calendar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.activity.base.ToolbarHost;
import app.trade.activity.selectcontract.LightweightSearcher;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import app.compat.AndroidResources;
import app.contract2.ContractDescriptor;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.TwsToolbar;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;
import app.shared.util.TradeUtils;
import app.shared.web.WebAppParams;
import sab.gt.shared.activity.configmenu.PageConfigContext;

import calendar.CalendarExporter;
import calendar.CalendarExporter2;
import calendar.CalendarFragmentSubscription;

import sab.gt.app.R;

import text.CoreUtils;

import utils.PrivacyModeSnackbar;
import utils.UrlParams;

import webdriver.WebAppType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CalendarFragment extends RestWebAppFragment<CalendarFragmentSubscription> implements
        CalendarExporter2 {
    private boolean m_openInRoot = false;

    /**
     * A null subscription, as during inline search, logs the problem and drops the change.
     */
    private void changeConidEx(String conidExStr) {
        CalendarFragmentSubscription sub = getSubscription();
        if (sub == null) {
            logger().err(".changeConidEx: can't change contract during inline search. Subscription is null");
            return;
        }
        WebAppParams params = sub.getRawParams();
        params.setConidExStr(conidExStr);
        // Clearing the contract also drops the relative URL; with an empty conidEx, updateInitData
        // then leaves the params untouched.
        if (CoreUtils.isEmpty(conidExStr)) {
            // without a contract the relative url is dropped
            params.setRelUrl(null);
        }
        updateInitDataAndResubscribe(params.setConidExStr(conidExStr));
    }

    private boolean filtersInvoked() {
        CalendarFragmentSubscription sub = getSubscription();
        return sub != null && sub.isFiltersShown();
    }

    public static CalendarFragment getCalendarFragmentInstance(Bundle bundle) {
        CalendarFragment calendarFragment = new CalendarFragment();
        calendarFragment.setArguments(bundle);
        return calendarFragment;
    }

    private boolean isCalendarSettingsToShow() {
        FragmentActivity a = getActivity();
        // The settings entry is offered only in portrait, and never in search-result mode or while
        // filters are open.
        return !searchResultMode() && !filtersInvoked() && a != null && BaseUIUtil.isPortrait(a);
    }

    private boolean searchResultMode() {
        CalendarFragmentSubscription sub = getSubscription();
        return sub != null && sub.isCalendarEmpty();
    }

    /**
     * Changes and returns the same params, and only when a contract is set. An existing relative
     * URL is rebuilt from its path plus a conid parameter taken from the primary contract, and any
     * other query parameters are dropped. If that URL has no conid key, only the bare path
     * remains. Without a relative URL, the URL becomes "simplified" or "search" plus the conid
     * parameter.
     */
    private WebAppParams updateInitData(WebAppParams params) {
        String primaryConidStr = params.getConidExStr();
        if (CoreUtils.isNotEmpty(primaryConidStr)) {
            String relUrl = params.getRelUrl();
            //We are here if the relative Url was initially present.
            // And we need it to use in order to pass into web application
            if (CoreUtils.isNotEmpty(relUrl)) {
                Uri uri = Uri.parse(relUrl);
                final String basePath = uri.getPath();
                StringBuilder buf = new StringBuilder(basePath);
                for (String key : uri.getQueryParameterNames()) {
                    if ("conid".equals(key)) {
                        ContractDescriptor primaryCd = new ContractDescriptor(primaryConidStr);
                        UrlParams.addParam(buf, key, primaryCd.getConId());
                        break;
                    }
                }
                params.setRelUrl(buf.toString());
            } else {
                StringBuilder buf = new StringBuilder(params.isSimplifiedMode() ? "simplified" : "search");
                ContractDescriptor primaryCd = new ContractDescriptor(primaryConidStr);
                UrlParams.addParam(buf, "conid", primaryCd.getConId());
                params.setRelUrl(buf.toString());
            }
        }
        return params;
    }

    private void updateInitDataAndResubscribe(WebAppParams params) {
        updateInitData(params);
        CalendarFragmentSubscription sub = getSubscription();
        // When the subscription is missing or not subscribed, only the params are updated.
        if (sub != null && sub.isSubscribed()) {
            sub.resubscribe();
        }
    }

    @Override
    public boolean allowGlobalSearch() {
        return super.allowGlobalSearch() && !filtersInvoked();
    }

    @Override
    public boolean allowThreeDotMenu() {
        return !searchResultMode();
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> list = new ArrayList<>();
        if (isCalendarSettingsToShow()) {
            // The single entry toggles the filters and then closes the configuration dialog.
            list.add(
                    new PageConfigContext(
                            R.string.CALENDAR_SETTINGS,
                            PageConfigContext.PageConfigType.ACTION,
                            () -> {
                                toggleFilters();
                                dismissPageConfigurationDialog();
                            },
                            null,
                            "CalendarSettings",
                            R.drawable.ic_filter_config));
        }
        return list;
    }

    @Override
    public boolean configItemsPresent() {
        return super.configItemsPresent() || isCalendarSettingsToShow();
    }

    @Override
    public CalendarFragmentSubscription newSubscriptionInstance(
            BaseSubscription.SubscriptionKey key,
            WebAppParams params) {
        // Null params become empty WebAppParams without passing through updateInitData.
        return new CalendarFragmentSubscription(key, params != null ? updateInitData(params) : new WebAppParams());
    }

    @Override
    public void exportToCalendar(
            String title,
            String description,
            long datetime) {
        // Does nothing once the fragment is detached from its activity.
        if (getActivity() != null) {
            CalendarExporter.export(title, description, datetime, getActivity());
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        setRetainInstance(true);
        // requireArguments throws when no arguments were set; a missing open_in_root reads as
        // false.
        Bundle b = requireArguments();
        m_openInRoot = b.getBoolean("open_in_root");
    }

    @Override
    public boolean startSearch(Activity activity) {
        Intent intent = app.shared.util.SelectContractIntents
                .localSearchIntent(
                        activity,
                        AndroidResources.getString(R.string.SHOW_SYMBOL_CALENDAR_EVENTS),
                        LightweightSearcher.SearchMode.CALENDAR);
        // Marks the search as inline; the picked contract returns under SELECT_CONTRACT to
        // onActivityResultGuarded.
        intent.putExtra("sab.gt.form.selectcontract.inlineSearchMode", true);
        intent.putExtra(
                "sab.gt.selectcontract.title",
                AndroidResources.getString(R.string.SEARCH_TITTLE_EVENT_CALENDAR));
        activity.startActivityForResult(intent, RequestCodes.SELECT_CONTRACT);
        return true;
    }

    @Override
    public boolean supportsAccountChange() {
        return true;
    }

    public void toggleFilters() {
        // The same message both opens and closes the filter panel.
        sendToWebApp("{ \"action\": \"showFilters\" }");
    }

    public void updateTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            // The toolbar update is posted to the UI thread, so callers on any thread can use it;
            // it is skipped when detached.
            activity.runOnUiThread(
                    () -> {
                        final ToolbarHost host = twsToolbarAccessor();
                        if (host != null) host.setTitle(getTitle(), getTitleView());
                    });
        }
    }

    @Override
    public String getTitle() {
        String result = getOrCreateSubscription().getTitle();
        // A null or empty subscription title falls back to the CALENDAR string.
        if (!CoreUtils.isNotEmpty(result)) {
            result = AndroidResources.getString(R.string.CALENDAR);
        }
        return result;
    }

    @Override
    public boolean isNavigationRoot() {
        // The fragment acts as root only when opened in root and neither filters nor search
        // results are showing; navigationType picks its icon from this.
        return m_openInRoot && !filtersInvoked() && !searchResultMode();
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }


    @Override
    public String loggerName() {
        return "CalendarFragment";
    }

    @Override
    public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar t) {
        return isNavigationRoot() ? TwsToolbar.rootNavigationType() : TwsToolbar.NavDefaultDrawable.BACK;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only successful SELECT_CONTRACT results are handled; an empty conidEx is logged and
            // ignored.
            if (requestCode == RequestCodes.SELECT_CONTRACT) {
                String conidEx = data.getStringExtra("sab.gt.activity.conidExchange");
                if (CoreUtils.isNotEmpty(conidEx)) {
                    changeConidEx(conidEx);
                } else {
                    logger().err(".onActivityResultGuarded can't change conidex. Conidex was not found");
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the filters, then, in root mode, leaves search results by clearing the
        // contract, and only then defers to the base.
        if (filtersInvoked()) {
            toggleFilters();
            return true;
        } else if (m_openInRoot && searchResultMode()) {
            changeConidEx(null);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public Boolean onNavMenuClick(View v) {
        // Follows the same order as onBackPressed and returns null when it handles the click
        // itself.
        if (filtersInvoked()) {
            toggleFilters();
            return null;
        } else if (m_openInRoot && searchResultMode()) {
            changeConidEx(null);
            return null;
        } else return super.onNavMenuClick(v);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        FragmentActivity a = getActivity();
        // Filters left open are closed when resuming in landscape, matching the settings entry
        // being offered only in portrait.
        if (a != null && filtersInvoked() && !BaseUIUtil.isPortrait(a)) {
            toggleFilters();
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The title is set once the view exists, using the subscription title or the default.
        updateTitle();
        new PrivacyModeSnackbar().showForFragment(CalendarFragment.this, contentView());
    }

}
