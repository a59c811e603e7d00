package calendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;

import utils.MessageUtils;

/**
 * Opens the device calendar's "new event" screen filled with the given event, so the user can save it.
 */
public class CalendarExporter {

    public static void export(String title, String description, long datetime, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, datetime);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MessageUtils.logErrorWithCause("CalendarExporter: no calendar application to add the event", e);
        }
    }
}
