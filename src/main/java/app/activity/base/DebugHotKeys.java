/*
 * Debug actions that cycle trade push ad feature settings or reset stored trade push counters,
 * each confirming the result with a short toast. The static ActionHandler fields expose the four
 * methods as method references, so a debug menu can store and invoke them without knowing this
 * class. Every action needs only an Activity to anchor the toast and changes global state in
 * AllowedFeatures or AppConfig.
 */
package app.activity.base;

import android.app.Activity;
import android.widget.Toast;

import control.AllowedFeatures;
import app.shared.persistent.AppConfig;

/**
 * Debug hot keys.
 */
public abstract class DebugHotKeys {


  /**
   * Despite its name, this handler cycles the tradePushAdSetting feature state.
   */
  public static DebugMenu.ActionHandler showPaperCounterAction =
      DebugHotKeys::showPaperCounter;

  public static DebugMenu.ActionHandler showPaperCounterAltAction =
      DebugHotKeys::showPaperCounterAlt;

  public static DebugMenu.ActionHandler resetPushTradeAdvBannerAction =
      DebugHotKeys::resetPushTradeAdvBanner;

  public static DebugMenu.ActionHandler resetPushTradeBottomSheetAction =
      DebugHotKeys::resetPushTradeBottomSheet;

  public static void showPaperCounter(Activity activity) {
    // Cycles to the next state first, so the toast shows the state that is now active.
    AllowedFeatures.tradePushAdSetting.cycleState();
    Toast.makeText(activity, AllowedFeatures.tradePushAdSetting.toString(),
        Toast.LENGTH_SHORT).show();
  }

  public static void showPaperCounterAlt(Activity activity) {
    AllowedFeatures.inAppTradePushPaperSetting.cycleState();
    Toast.makeText(activity, AllowedFeatures.inAppTradePushPaperSetting.toString(),
        Toast.LENGTH_SHORT).show();
  }

  public static void resetPushTradeAdvBanner(Activity activity) {
    // Setting the shown count to 0 makes the MTA banner count as never shown.
    AppConfig.instance.setTradePushAdvOnMtaShownCnt(0);
    Toast.makeText(activity,
        "Push trade adv banner for MTA screen is reset",
        Toast.LENGTH_SHORT).show();
  }

  public static void resetPushTradeBottomSheet(Activity activity) {
    // Resetting the shown flag to false lets the post-trade bottom sheet be shown again.
    AppConfig.instance.setTradePushAdvOnPosttradeShown(false);
    Toast.makeText(activity,
        "Push trade bottom sheet on Post Trade screen is reset",
        Toast.LENGTH_SHORT).show();
  }
}
