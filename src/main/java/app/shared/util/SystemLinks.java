/*
 * Opens system screens and app links. The data usage page of the Android Settings app is opened by
 * its explicit component. In-app mobile tools are chosen by uri, and an error text is returned
 * when no tool handles the uri.
 */
package app.shared.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.compat.AndroidResources;
import app.strings.UiStrings;
import res.StringIds2;

import utils.MessageUtils;
import utils.PhoneUtil;

public abstract class SystemLinks extends PhoneUtil {

  public static void openDataUsageSettings(Context context) {
    try {
      MessageUtils.logWithFlag("opening Android/Settings/DataUsage...", true);
      Intent intent = new Intent();
      intent.setComponent(new ComponentName("com.android.settings",
          "com.android.settings.Settings$DataUsageSummaryActivity"));
      // NEW_TASK lets a non-activity context start the screen. The intent is checked with
      // canResolveIntent first, so a missing Settings screen is logged, not thrown.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      if (BaseUIUtil.canResolveIntent(intent)) {
        context.startActivity(intent);
      } else {
        MessageUtils
            .logError("Failed to open Android/Settings/DataUsage no activity to open it. Old Android version ? (available from Android 6 and on some 5 builds)");
      }
    } catch (Exception e1) {
      // Any other failure while starting is caught and logged, so callers get no exception from
      // this method.
      MessageUtils.logErrorWithCause("Unable to open Android/Settings/DataUsage: " + e1, e1);
    }
  }

  /**
   * Opens the uri with its matching mobile tool.
   * @return the tool's result, or an error text when no tool matches the uri
   * */
  public static String openMobileToolUri(Activity activityContext, Uri uri,
      MobileTool.Callback callback) {
    MobileTool tool = MobileTool.getMobileToolByURI(uri);
    if (tool != null) {
      return tool.open(activityContext, uri, callback);
    } else {
      // The unsupportedUri string gets the uri text inserted by UiStrings.replaceArg.
      return UiStrings.replaceArg(AndroidResources.getString(StringIds2.unsupportedUri), uri.toString());
    }
  }

}
