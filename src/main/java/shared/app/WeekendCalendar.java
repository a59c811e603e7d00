/*
 * Reports whether the current UTC day is Saturday or Sunday, with a static toggle that inverts the
 * answer; getCalendar lazily builds one shared UTC Calendar that isWeekend resets to now on every
 * call.
 */
package shared.app;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class WeekendCalendar {
    public static Calendar calendar = null;
    public static boolean weekendToggled = false;

    public static Calendar getCalendar() {
        if (calendar == null) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
        return calendar;
    }

    public static boolean isWeekend() {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // XOR with the toggle: a Saturday with the toggle on gives false, a Wednesday with it on
        // gives true.
        return weekendToggled ^ (day == Calendar.SATURDAY || day == Calendar.SUNDAY);
    }

    public static boolean toggleWeekend() {
        weekendToggled = !weekendToggled;
        return weekendToggled;
    }
}
