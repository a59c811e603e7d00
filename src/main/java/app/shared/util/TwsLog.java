/*
 * Sends log lines to logcat under the aTws tag while neither BaseTwsPlatform nor AsyncLogger
 * exists, and through MessageUtils once either one does. Errors are written on both paths. Info
 * messages reach the app logger only in debug mode or with forceSend, but the logcat path writes
 * them regardless.
 */
package app.shared.util;

import android.util.Log;

import app.lorvavia.LorvaViaModel;

import shared.app.BaseTwsPlatform;

import utils.AsyncLogger;
import utils.MessageUtils;

public abstract class TwsLog {
  private static final String TWS_TAG = "aTws";

  public static void logError(String message, Throwable throwable) {
    if (BaseTwsPlatform.instance() == null && AsyncLogger.getInstance() == null) {
      // no platform logger yet, write to logcat
      if (throwable != null) {
        Log.e(TWS_TAG, message, throwable);
      } else {
        Log.e(TWS_TAG, message);
      }
    } else {
      if (throwable != null) {
        MessageUtils.logErrorWithCause(message, throwable);
      } else {
        MessageUtils.logError(message);
      }
    }
  }

  public static void logInfo(String message) {
    logMessage(message, false);
  }

  public static void logMessage(String message, boolean forceSend) {
    if (BaseTwsPlatform.instance() == null && AsyncLogger.getInstance() == null) {
      // no platform logger yet, write to logcat
      Log.i(TWS_TAG, message);
    } else {
      if (LorvaViaModel.isDebugMode() || forceSend) {
        MessageUtils.logWithFlag(message, true);
      }
    }
  }
}
