package app.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.icu.util.TimeZone;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.compat.AndroidResources;

import control.Record;

import res.StringIds2;

import app.shared.activity.base.ChartTimeZoneType;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.util.BaseUIUtil;

import sso.AssoAuthenticator;

import ssoserver.SsoAction;

import app.study.LongBounds;

import text.CoreUtils;

import utils.MessageUtils;
import utils.ObjectVector;

import app.contract2.SecType;

import java.util.Date;
import java.util.Objects;

/**
 * Helper class for work with chart.
 */
public abstract class ChartHelper extends LongBounds {

   /** current selected period */
   public static String currentBarSize = "1m";

   /**
    * Create dialog that inform that data cannot not be loaded/displayed due insuficient subscription to platform data
    *
    * @param bundle     arguments
    * @param activity   host activity
    * @return created dialog
    */
   public static Dialog createStudyDialog(final Bundle bundle, final Activity activity) {
      if (bundle == null) {
         MessageUtils.logError("failed to open Subscription Dialog for studies since no arguments provided.");
         // Returns null when no arguments are given, so callers must handle a missing dialog.
         return null;
      }

      AlertDialog.Builder builder = BaseUIUtil.createDialogBuilder(activity);
      final String studyName = bundle.getString("sab.gt.study.name");
      builder.setCancelable(true).setMessage(AndroidResources.formatString(StringIds2.study_subscription_required, new Object[]{studyName}));

      DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
               String serviceId = bundle.getString("sab.gt.study.service_ids");
               MessageUtils.log(String.format("subscribe for study='%s', serviceIDs='%s'", studyName, serviceId), true);

               AssoAuthenticator.openSsoBrowser(activity, SsoAction.ACCOUNT_SETTINGS);
            }
            // Removes dialog 86 after any button, and also on cancel below, so the dialog is
            // rebuilt on its next show.
            activity.removeDialog(86);
         }
      };

      builder.setPositiveButton(AndroidResources.getString(StringIds2.subscribe), l);
      builder.setNegativeButton(AndroidResources.getString(StringIds2.cancel), l);
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            activity.removeDialog(86);
         }
      });
      return builder.create();
   }

   /**
    * Only the forex key can return true; every other value, including null, returns false.
    */
   public static Boolean isPlatformEnabled(String s) {
      if (SecType.FOREX.getKey().equals(s)) {
         return AppConfig.instance.isForexEnabled();
      }

      return false;
   }

   /**
    * Translates a bar size or chart period value.
    *
    * @param size value to translate
    * @return translated value, or the given value if there is no translation
    */
   public static String translateBarSize(String size) {
      ChartSettingsDialog.BarSize b = ChartSettingsDialog.BarSize.find(size);
      if (b != null) {
         return b.getTitle();
      }

      ChartSettingsDialog.ChartPeriod c = ChartSettingsDialog.ChartPeriod.find(size);
      if (c != null) {
         return c.getTitle();
      } else {
         MessageUtils.logError("no translation for BarSize/ChartPeriod[" + size + "]");
         return size;
      }
   }

   public static ChartTimeZoneType getChartTimeZoneType() {
      ChartTimeZoneType chartTimeZoneType = ChartTimeZoneType.LOCAL;
      PersistentSettingsApi pstApi = UserPersistentStorage.getInstance();
      if (pstApi != null) {
         String chartTimeZoneTypeId = pstApi.getChartTimeZoneTypeId();
         if (chartTimeZoneTypeId != null) {
            // A stored id replaces the LOCAL default; with no settings or no stored id, LOCAL is
            // used.
            chartTimeZoneType = ChartTimeZoneType.getById(chartTimeZoneTypeId);
         }
      }
      return chartTimeZoneType;
   }

   /**
    * Returns the display name of the specified time zone ID that is suitable for
    * presentation to the user. An ID of three characters is returned as is.
    *
    * @param timeZoneID the ID of the time zone to get the display name for
    * @return the display name of the time zone ID
    */
   public static String getTimeZoneDisplayName(String timeZoneID) {
      if (timeZoneID == null) {
         return null;
      } else if (timeZoneID.length() == 3) {
         // abbreviated time zone ID
         return timeZoneID;
      }

      return TimeZone.getTimeZone(timeZoneID).getDisplayName(false, TimeZone.SHORT);
   }

   public static String getDefaultTimeZoneName() {
      return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
   }

   /**
    * Shifts the timestamp from the default time zone to the specified time zone ID
    * when the chart uses the exchange time zone. Not applied to crypto and forex.
    */
   public static long adjustToTimeZone(long timestamp, String timeZoneId, SecType secType) {
      if (!isSpecialPeriod(secType)) {
         if (null != timeZoneId) {
            if (ChartTimeZoneType.EXCHANGE == getChartTimeZoneType()) {
               // Raw offsets ignore daylight saving. For an exchange at UTC-5 viewed from UTC+1,
               // the timestamp shifts by -18,000,000 - 3,600,000 = -21,600,000 ms (-6h).
               int dstZoneOffset = TimeZone.getTimeZone(timeZoneId).getRawOffset();
               int curZoneOffset = TimeZone.getDefault().getRawOffset();
               timestamp += dstZoneOffset;
               timestamp -= curZoneOffset;
            }
         }
      }
      return timestamp;
   }

   /**
    * Same as adjustToTimeZone() for the time of the date.
    */
   public static long adjustDateToTimeZone(Date date, String timeZoneId, SecType secType) {
      return adjustToTimeZone(date.getTime(), timeZoneId, secType);
   }

   /**
    * Returns timezone label.
    *
    * @param origTimeZoneId orig time zone id or null
    * @return label assigned to chart
    */
   public static String getTimeZoneLabel(String origTimeZoneId) {
      String resT;
      if (ChartTimeZoneType.LOCAL == getChartTimeZoneType() || origTimeZoneId == null) {
         resT = getDefaultTimeZoneName();
      } else {
         // The display name is non-null here because the id was checked for null above.
         resT = Objects.requireNonNull(getTimeZoneDisplayName(origTimeZoneId));
      }
      return resT;
   }

   /**
    * Returns true if should not adjust for timezones.
    *
    * @param secType security type
    * @return true if should not adjust for timezones
    */
   public static boolean isSpecialPeriod(SecType secType) {
      return (secType == SecType.CRYPTO || secType == SecType.FOREX);
   }

   /**
    * Returns true if chart timezone is set to the exchange timezone and if missing exchange timezone.
    *
    * @param origTimeZoneId orig TimeZone.ID, NULL if missing
    * @return true if chart timezone is set to the exchange timezone and if missing exchange timezone.
    */
   public static boolean isMissingExchangeZone(String origTimeZoneId) {
      return (ChartTimeZoneType.EXCHANGE == getChartTimeZoneType() && (origTimeZoneId == null));
   }

   /**
    * Choose next period from list.
    * <p>
    * After a partial period change the full period is restored. Otherwise:
    * - the current period, if list contains this value;
    * - the full period, if the list is not empty.
    *
    * @param vecPeriods list of periods
    * @return next period or null if there is no periods provided
    */
   public static String chooseNextPeriod(ObjectVector vecPeriods) {
      // adding the support to full period changer at first
      if (CoreUtils.isEqual(AppConfig.instance.getChartPeriodChanger(), "PARTIAL_PERIOD_CHANGER")) {
         String currentPeriod = AppConfig.instance.getDefaultFullChartPeriod();
         AppConfig.instance.setChartPeriod(currentPeriod);
         AppConfig.instance.setChartPeriodChanger("FULL_PERIOD_CHANGER");
         return currentPeriod;
      }

      String currentPeriod = AppConfig.instance.getCurrentPeriod();

      int periodsNumber = 0;
      if (!MessageUtils.isEmpty(vecPeriods)) {
         periodsNumber = vecPeriods.size();
      }

      // The mode is set to full before the search, so it ends up full even when null is returned.
      AppConfig.instance.setChartPeriodChanger("FULL_PERIOD_CHANGER");
      for (int i = 0; i < periodsNumber; i++) {
         if (CoreUtils.isSameValue(vecPeriods.get(i), currentPeriod)) {
            AppConfig.instance.setDefaultFullChartPeriod(currentPeriod);
            return currentPeriod;
         }
      }

      if (periodsNumber > 0) {
         return AppConfig.instance.getDefaultFullChartPeriod();
      }

      return null;
   }

   /**
    * Return selected period: the current period if the list contains it,
    * otherwise the last period of the list.
    *
    * @param periods list of periods
    * @return selected period or null if the list is empty
    */
   public static String selectPeriod(ObjectVector periods) {
      String currentPeriod = AppConfig.instance.getCurrentPeriod();

      int periodsNumber = periods.size();

      for (int i = 0; i < periodsNumber; i++) {                   // To match with current subscription
         if (CoreUtils.isSameValue(periods.get(i), currentPeriod)) {
            // A subscription changer mode is kept when the current period is found; otherwise the
            // mode becomes partial.
            if (!CoreUtils.isEqual(AppConfig.instance.getChartPeriodChanger(), "SUBSCRIPTION_CHANGER")) {
               AppConfig.instance.setChartPeriodChanger("PARTIAL_PERIOD_CHANGER");
            }
            return currentPeriod;
         }
      }

      if (periodsNumber > 0) {                                 // in case when new source not contains selected bar
         AppConfig.instance.setChartPeriodChanger("PARTIAL_PERIOD_CHANGER");
         // Also stores the fallback in the static currentBarSize.
         return currentBarSize = (String) periods.lastElement();
      }

      return null;
   }

   /**
    * Символ недоступен — не оплачен.
    *
    * @param rec record
    * @return true if the record is not available
    */
   public static boolean isRecordInactive(Record rec) {
      if (rec != null) {
         Boolean paid = rec.getPaid();
         // When no paid flag is set, availability from the record details decides; a null record,
         // or one whose details have not come yet, counts as active.
         if (null == paid) {
            return rec.getDetails() != null && ! rec.getDetails().isAvailable();
         }
         else {
            return ! paid.booleanValue();
         }
      }
      return false;
   }
}
