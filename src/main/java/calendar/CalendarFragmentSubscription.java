package calendar;

import org.json.JSONObject;

import androidx.fragment.app.Fragment;

import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import shared.app.BaseTwsPlatform;
import text.CoreUtils;
import webdriver.RestWebAppType;

/**
 * The event calendar web app. The page reports its title and whether its filter panel is open,
 * and asks to put an event into the device calendar; the hosting fragment (a
 * {@link CalendarExportHost}) reads the state and does the export.
 * <p>
 * Page actions (the names are this class's; the page is to send these): "title" {title},
 * "filters" {shown}, "export_to_calendar" {title, description, datetime}.
 */
public class CalendarFragmentSubscription extends RestWebAppSubscription {

    public static final String ACTION_TITLE = "title";
    public static final String ACTION_FILTERS = "filters";
    public static final String ACTION_EXPORT = "export_to_calendar";

    private volatile String m_title;
    private volatile boolean m_filtersShown;

    public CalendarFragmentSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params);
    }

    /** The calendar's URL: its REST web app descriptor (or link), with the page's init data merged in. */
    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new RestWebAppInitDataLogic(this, RestWebAppType.CALENDAR, getWebAppParams()) {
        };
    }

    /** The title the page reported; null until it does. */
    public String getTitle() {
        return m_title;
    }

    public boolean isFiltersShown() {
        return m_filtersShown;
    }

    /**
     * True when the calendar is opened for one contract (search results) rather than with all its
     * events: a contract is set in the parameters.
     */
    public boolean isCalendarEmpty() {
        WebAppParams params = getRawParams();
        return params != null && CoreUtils.isNotEmpty(params.getConidExStr());
    }

    @Override
    public void onWebAppMessage(String type, JSONObject data) {
        if (ACTION_TITLE.equals(type)) {
            m_title = data != null ? data.optString("title", null) : null;
            Fragment fragment = hostFragment();
            if (fragment instanceof sab.gt.activity.calendar.CalendarFragment) {
                ((sab.gt.activity.calendar.CalendarFragment) fragment).updateTitle();
            }
        } else if (ACTION_FILTERS.equals(type)) {
            m_filtersShown = data != null && data.optBoolean("shown");
        } else if (ACTION_EXPORT.equals(type)) {
            Fragment fragment = hostFragment();
            if (data != null && fragment instanceof CalendarExportHost) {
                String title = data.optString("title");
                String description = data.optString("description");
                long datetime = data.optLong("datetime");
                BaseTwsPlatform.runOnUiThread(() -> ((CalendarExportHost) fragment).exportToCalendar(title, description, datetime));
            }
        } else {
            super.onWebAppMessage(type, data);
        }
    }
}
