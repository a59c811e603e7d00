/*
 * Defines bar intervals by their minutes, hours, days and months, each with a truncate that moves
 * a Date onto its bucket boundary. truncate loads the Date into the Calendar the caller passes,
 * sets its fields through the static helpers and returns that same Calendar. Minute, hour and day
 * intervals round down. The weekly, monthly, quarterly and half-yearly helpers move forward to the
 * next boundary unless the date already sits on one. toMillis gives a fixed length from the
 * minute, hour and day counts only.
 */
package app.study;

import java.util.Calendar;
import java.util.Date;

public abstract class Granularity {
   /**
    * Minute steps keep the hour and clear the seconds: 10:07:42 becomes 10:05:00.
    */
   public static final Granularity FIVE_MINUTES = new Granularity(5, 0, 0, 0) {
      @Override
      public Calendar truncate(Date d, Calendar c) { return floorToFiveMinutes(d, c); }
   };
   public static final Granularity FIFTEEN_MINUTES = new Granularity(15, 0, 0, 0) {
      @Override
      public Calendar truncate(Date d, Calendar c) { return floorToFifteenMinutes(d, c); }
   };
   public static final Granularity THIRTY_MINUTES = new Granularity(30, 0, 0, 0) {
      @Override
      public Calendar truncate(Date d, Calendar c) { return floorToThirtyMinutes(d, c); }
   };
   /**
    * Hourly granularities take their step from the hours count, so TWO_HOURS maps 15:40 to 14:00.
    */
   public static final Granularity ONE_HOUR = new HourlyGranularity(0, 1, 0, 0);
   public static final Granularity TWO_HOURS = new HourlyGranularity(0, 2, 0, 0);
   public static final Granularity THREE_HOURS = new HourlyGranularity(0, 3, 0, 0);
   public static final Granularity FOUR_HOURS = new HourlyGranularity(0, 4, 0, 0);
   public static final Granularity SIX_HOURS = new HourlyGranularity(0, 6, 0, 0);
   public static final Granularity TWELVE_HOURS = new HourlyGranularity(0, 12, 0, 0);

   public static final Granularity DAILY = new Granularity(0, 0, 1, 0) {
      @Override
      public Calendar truncate(Date d, Calendar c) { return truncateToDay(d, c); }
   };
   /**
    * WEEKLY counts 7 days for toMillis, but its truncate uses fixed days of the month, not
    * weekdays.
    */
   public static final Granularity WEEKLY = new Granularity(0, 0, 7, 0) {
      @Override
      public Calendar truncate(Date d, Calendar c) { return floorToWeek(d, c); }
   };
   public static final Granularity MONTHLY = new Granularity(0, 0, 0, 1) {
      @Override
      public Calendar truncate(Date d, Calendar c) { return floorToMonth(d, c); }
   };
   public static final Granularity QUARTERLY = new Granularity(0, 0, 0, 3) {
      @Override
      public Calendar truncate(Date d, Calendar c) { return floorToQuarter(d, c); }
   };
   public static final Granularity HALF_YEARLY = new Granularity(0, 0, 0, 6) {
      @Override
      public Calendar truncate(Date d, Calendar c) { return floorToHalfYear(d, c); }
   };

   public final int minutes;
   public final int hours;
   public final int days;
   public final int months;
   /**
    * -1 marks a length that toMillis has not yet computed.
    */
   public long cachedMillis;

   public Granularity(int minutes, int hours, int days, int months) {
      this.cachedMillis = -1L;
      this.minutes = minutes;
      this.hours = hours;
      this.days = days;
      this.months = months;
   }

   /**
    * Implementations change the Calendar passed in and return it. Seconds are cleared, while
    * milliseconds are left untouched by every helper here.
    */
   public abstract Calendar truncate(Date date, Calendar calendar);

   public static Calendar floorToFifteenMinutes(Date d, Calendar c) {
      return floorMinutes15(d, c);
   }

   public static Calendar floorToThirtyMinutes(Date d, Calendar c) {
      return floorMinutes30(d, c);
   }

   public static Calendar floorToFiveMinutes(Date d, Calendar c) {
      return floorMinutes5(d, c);
   }

   public static Calendar truncateToDay(Date d, Calendar c) {
      return truncateToDayStart(d, c);
   }

   public static Calendar floorToHalfYear(Date d, Calendar c) {
      return floorToHalfYearStart(d, c);
   }

   public static Calendar floorToHours(Date d, Calendar c, int h) {
      return floorHourStep(d, c, h);
   }

   public static Calendar floorToMonth(Date d, Calendar c) {
      return floorToMonthStart(d, c);
   }

   public static Calendar floorToWeek(Date d, Calendar c) {
      return floorToWeekStart(d, c);
   }

   public static Calendar floorToQuarter(Date d, Calendar c) {
      return floorToQuarterStart(d, c);
   }

   public int getMonths() {
      return this.months;
   }

   /**
    * True from DAILY upward, false for minute and hour steps.
    */
   public boolean isDayOrLarger() {
      return this.days > 0 || this.months > 0;
   }

   public int getHours() {
      return this.hours;
   }

   /**
    * Months are not counted, so MONTHLY, QUARTERLY and HALF_YEARLY give 0; THIRTY_MINUTES gives
    * 1,800,000 and WEEKLY gives 604,800,000.
    */
   public long toMillis() {
      if (this.cachedMillis == -1L) {
         // The long constants promote each product to long before the sum, so large counts do not
         // overflow int.
         this.cachedMillis = this.minutes * 60000L + this.hours * 3600000L + this.days * 86400000L;
      }

      return this.cachedMillis;
   }

   public int getDays() {
      return this.days;
   }

   public static Calendar floorMinutes15(Date d, Calendar c) {
      return floorMinuteStep(d, c, 15);
   }

   public static Calendar floorMinutes30(Date d, Calendar c) {
      return floorMinuteStep(d, c, 30);
   }

   public static Calendar floorMinutes5(Date d, Calendar c) {
      return floorMinuteStep(d, c, 5);
   }

   public static Calendar truncateToDayStart(Date d, Calendar c) {
      c.setTime(d);
      // MILLISECOND is left as
      // it was.
      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      return c;
   }

   /**
    * Half-year boundaries are 1 January and 1 July: 10 March becomes 1 July, 3 August becomes 1
    * January of the next year, and 1 July at 14:30 stays on the same day at midnight.
    */
   public static Calendar floorToHalfYearStart(Date d, Calendar c) {
      c.setTime(d);
      int day = c.get(Calendar.DAY_OF_MONTH);
      int month = c.get(Calendar.MONTH);
      // Move on to the next half-year start unless the date already is one
      if (day != 1 || (month != 0 && month != 6)) {
         if (month < 6) {
            c.set(Calendar.MONTH, 6);
            c.set(Calendar.DAY_OF_MONTH, 1);
         } else {
            // MONTH counts from 0, so 6 is July.
            c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1);
            c.set(Calendar.MONTH, 0);
            c.set(Calendar.DAY_OF_MONTH, 1);
         }
      }

      // The time of day is reset after the date move, so the result is midnight on the boundary
      // day.
      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      return c;
   }

   /**
    * Rounds the hour down to a multiple of step with integer division: hour 14 with step 4 gives
    * 12. step must be above 0, since 0 throws ArithmeticException.
    */
   public static Calendar floorHourStep(Date d, Calendar c, int step) {
      c.setTime(d);
      int hrs = c.get(Calendar.HOUR_OF_DAY);
      c.set(Calendar.HOUR_OF_DAY, hrs / step * step);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      return c;
   }

   /**
    * Same rounding for minutes: minute 37 with step 15 gives 30, and the hour is untouched.
    */
   public static Calendar floorMinuteStep(Date d, Calendar c, int step) {
      c.setTime(d);
      int mins = c.get(Calendar.MINUTE);
      c.set(Calendar.MINUTE, mins / step * step);
      c.set(Calendar.SECOND, 0);
      return c;
   }

   /**
    * Dates after the first move to the first of the next month: 15 March becomes 1 April, 15
    * December becomes 1 January of the next year, and 1 March keeps its day.
    */
   public static Calendar floorToMonthStart(Date d, Calendar c) {
      c.setTime(d);
      if (c.get(Calendar.DAY_OF_MONTH) != 1) {
         int month = c.get(Calendar.MONTH);
         if (month == 11) {
            c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1);
            month = 0;
         } else {
            ++month;
         }

         // Calendar.set only marks fields and recomputes on the next read, so setting MONTH before
         // DAY_OF_MONTH does not roll 31 January into March.
         c.set(Calendar.MONTH, month);
         c.set(Calendar.DAY_OF_MONTH, 1);
      }

      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      return c;
   }

   /**
    * Buckets end on days 7, 14, 21 and 28 and on the first of the next month: day 10 becomes 14,
    * day 29 becomes day 1 of the next month, and days 1, 7, 14, 21 and 28 stay.
    */
   public static Calendar floorToWeekStart(Date d, Calendar c) {
      c.setTime(d);
      int day = c.get(Calendar.DAY_OF_MONTH);
      // Move on to the next of the days 1, 7, 14, 21 and 28 unless the date already is one
      if (day != 1 && day != 7 && day != 14 && day != 21 && day != 28) {
         if (day < 7) {
            c.set(Calendar.DAY_OF_MONTH, 7);
         } else if (day < 14) {
            c.set(Calendar.DAY_OF_MONTH, 14);
         } else if (day < 21) {
            c.set(Calendar.DAY_OF_MONTH, 21);
         } else if (day < 28) {
            c.set(Calendar.DAY_OF_MONTH, 28);
         } else {
            int month = c.get(Calendar.MONTH);
            if (month == 11) {
               c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1);
               month = 0;
            } else {
               ++month;
            }

            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, 1);
         }
      }

      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      return c;
   }

   /**
    * Quarter starts are 1 January, April, July and October: 20 February becomes 1 April, 2
    * November becomes 1 January of the next year, and 1 April keeps its day.
    */
   public static Calendar floorToQuarterStart(Date d, Calendar c) {
      c.setTime(d);
      int day = c.get(Calendar.DAY_OF_MONTH);
      int month = c.get(Calendar.MONTH);
      // Move on to the next quarter start unless the date already is one
      if (day != 1 || (month != 0 && month != 3 && month != 6 && month != 9)) {
         if (month < 3) {
            c.set(Calendar.MONTH, 3);
            c.set(Calendar.DAY_OF_MONTH, 1);
         } else if (month < 6) {
            c.set(Calendar.MONTH, 6);
            c.set(Calendar.DAY_OF_MONTH, 1);
         } else if (month < 9) {
            c.set(Calendar.MONTH, 9);
            c.set(Calendar.DAY_OF_MONTH, 1);
         } else {
            c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1);
            c.set(Calendar.MONTH, 0);
            c.set(Calendar.DAY_OF_MONTH, 1);
         }
      }

      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      return c;
   }

   /**
    * Uses one truncate for every hour step, reading the step from getHours.
    */
   public static class HourlyGranularity extends Granularity {
      public HourlyGranularity(int minutes, int hours, int days, int months) {
         super(minutes, hours, days, months);
      }

      @Override
      public Calendar truncate(Date d, Calendar c) {
         return floorToHours(d, c, this.getHours());
      }
   }
}
