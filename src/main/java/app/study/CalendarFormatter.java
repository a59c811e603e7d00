/*
 * Renders a Calendar as short chart labels: each constant is an anonymous subclass whose format
 * builds the text field by field in a StringBuffer. formatDate is the entry point for a Date: it
 * loads the instant into a new Calendar and hands that Calendar to format. RFC_1123 overrides
 * formatDate so that the fields are read in GMT. DATE_TIME does not read fields itself; it calls
 * MONTH_DAY and HOUR_MINUTE on the same Calendar.
 */
package app.study;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class CalendarFormatter {
   public abstract String format(Calendar calendar);

   /**
    * Calendar.getInstance uses the default time zone and locale, so format reads local wall-clock
    * fields; subclasses that only implement format inherit this.
    */
   public String formatDate(Date date) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      return this.format(cal);
   }

   /**
    * Writes a two-digit year after an apostrophe, then the month without padding: March 2005 gives
    * '05-3 and November 2012 gives '12-11.
    */
   public static final CalendarFormatter YEAR_MONTH = new CalendarFormatter() {
      @Override
      public String format(Calendar cal) {
         StringBuffer buf = new StringBuffer();
         buf.append('\'');
         // The remainder keeps the last two digits of the year, and the pad below 10 turns 2005
         // into 05 rather than 5.
         int year = cal.get(Calendar.YEAR) % 100;
         if (year < 10) {
            buf.append('0');
         }

         buf.append(year);
         buf.append('-');
         // Calendar numbers January as 0, so adding 1 gives the usual month number, printed
         // without padding.
         buf.append(cal.get(Calendar.MONTH) + 1);
         return buf.toString();
      }
   };
   /**
    * Month and day, neither padded: 7 March gives 3/7.
    */
   public static final CalendarFormatter MONTH_DAY = new CalendarFormatter() {
      @Override
      public String format(Calendar cal) {
         StringBuffer buf = new StringBuffer();
         buf.append(cal.get(Calendar.MONTH) + 1);
         buf.append('/');
         buf.append(cal.get(Calendar.DAY_OF_MONTH));
         return buf.toString();
      }
   };
   /**
    * Same year and month as YEAR_MONTH but without the apostrophe, then the day: 7 March 2005
    * gives 05-3/7.
    */
   public static final CalendarFormatter YEAR_MONTH_DAY = new CalendarFormatter() {
      @Override
      public String format(Calendar cal) {
         StringBuffer buf = new StringBuffer();
         int year = cal.get(Calendar.YEAR) % 100;
         if (year < 10) {
            buf.append('0');
         }

         buf.append(year);
         buf.append('-');
         buf.append(cal.get(Calendar.MONTH) + 1);
         buf.append('/');
         buf.append(cal.get(Calendar.DAY_OF_MONTH));
         return buf.toString();
      }
   };
   /**
    * Uses the 24-hour clock with both parts padded to two digits: 9:05 PM gives 21:05 and 9:05 AM
    * gives 09:05.
    */
   public static final CalendarFormatter HOUR_MINUTE = new CalendarFormatter() {
      @Override
      public String format(Calendar cal) {
         StringBuffer buf = new StringBuffer();
         int hour = cal.get(Calendar.HOUR_OF_DAY);
         if (hour < 10) {
            buf.append('0');
         }

         buf.append(hour);
         buf.append(':');
         int minute = cal.get(Calendar.MINUTE);
         if (minute < 10) {
            buf.append('0');
         }

         buf.append(minute);
         return buf.toString();
      }
   };
   /**
    * Full time to the millisecond, every part padded: 9:05:03 and 7 ms gives 09:05:03.007.
    */
   public static final CalendarFormatter TIME_WITH_MILLIS = new CalendarFormatter() {
      @Override
      public String format(Calendar cal) {
         StringBuffer buf = new StringBuffer();
         int hour = cal.get(Calendar.HOUR_OF_DAY);
         if (hour < 10) {
            buf.append('0');
         }

         buf.append(hour);
         buf.append(':');
         int minute = cal.get(Calendar.MINUTE);
         if (minute < 10) {
            buf.append('0');
         }

         buf.append(minute);
         buf.append(':');
         int seconds = cal.get(Calendar.SECOND);
         if (seconds < 10) {
            buf.append('0');
         }

         buf.append(seconds);
         buf.append('.');
         // Milliseconds are padded to three digits, so 5 ms prints as 005 and 50 ms prints as
         // 050.
         int ms = cal.get(Calendar.MILLISECOND);
         if (ms < 100) {
            buf.append('0');
         }

         // The two checks stack, so a value under 10 gets both zeros.
         if (ms < 10) {
            buf.append('0');
         }

         buf.append(ms);
         return buf.toString();
      }
   };
   /**
    * Date and time joined by one space, for example 3/7 09:05; both parts read the same Calendar,
    * so they describe the same instant.
    */
   public static final CalendarFormatter DATE_TIME = new CalendarFormatter() {
      @Override
      public String format(Calendar cal) {
         StringBuffer buf = new StringBuffer();
         buf.append(CalendarFormatter.MONTH_DAY.format(cal)).append(' ');
         buf.append(CalendarFormatter.HOUR_MINUTE.format(cal));
         return buf.toString();
      }
   };
   /**
    * HTTP-style date such as Tue, 7 Mar 2005 09:05:03 GMT; the day of month is not padded and the
    * year is written in full. format reads the fields in whatever zone the Calendar already has
    * and appends GMT regardless, so formatDate is the path that sets the zone.
    */
   public static final CalendarFormatter RFC_1123 = new CalendarFormatter() {
      @Override
      public String format(Calendar cal) {
         StringBuffer buf = new StringBuffer();
         // In DAY_OF_WEEK, 1 is Sunday.
         switch (cal.get(Calendar.DAY_OF_WEEK)) {
         case 1:
            buf.append("Sun");
            break;
         case 2:
            buf.append("Mon");
            break;
         case 3:
            buf.append("Tue");
            break;
         case 4:
            buf.append("Wed");
            break;
         case 5:
            buf.append("Thu");
            break;
         case 6:
            buf.append("Fri");
            break;
         case 7:
            buf.append("Sat");
         }

         buf.append(", ");
         buf.append(cal.get(Calendar.DAY_OF_MONTH));
         buf.append(' ');
         // The month name is chosen from the zero-based MONTH field, where 0 is January.
         switch (cal.get(Calendar.MONTH)) {
         case 0:
            buf.append("Jan");
            break;
         case 1:
            buf.append("Feb");
            break;
         case 2:
            buf.append("Mar");
            break;
         case 3:
            buf.append("Apr");
            break;
         case 4:
            buf.append("May");
            break;
         case 5:
            buf.append("Jun");
            break;
         case 6:
            buf.append("Jul");
            break;
         case 7:
            buf.append("Aug");
            break;
         case 8:
            buf.append("Sep");
            break;
         case 9:
            buf.append("Oct");
            break;
         case 10:
            buf.append("Nov");
            break;
         case 11:
            buf.append("Dec");
         }

         buf.append(' ');
         buf.append(cal.get(Calendar.YEAR));
         buf.append(' ');
         int hour = cal.get(Calendar.HOUR_OF_DAY);
         if (hour < 10) {
            buf.append('0');
         }

         buf.append(hour);
         buf.append(':');
         int minute = cal.get(Calendar.MINUTE);
         if (minute < 10) {
            buf.append('0');
         }

         buf.append(minute);
         buf.append(':');
         int seconds = cal.get(Calendar.SECOND);
         if (seconds < 10) {
            buf.append('0');
         }

         buf.append(seconds);
         buf.append(" GMT");
         return buf.toString();
      }

      @Override
      public String formatDate(Date date) {
         Calendar cal = Calendar.getInstance();
         // The zone is set on the fresh Calendar, so the fields read by format are GMT wall-clock
         // values rather than local ones.
         cal.setTimeZone(TimeZone.getTimeZone("GMT"));
         cal.setTime(date);
         return this.format(cal);
      }
   };
}
