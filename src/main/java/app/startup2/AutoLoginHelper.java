/*
 * Static helpers that add login extras to launch Intents and detect demo launches. An Intent
 * counts as a demo launch when its data string starts with the demo prefix or it carries the demo
 * extra. markDemoLoginTime records the current time in BaseLoginLogic only for such an Intent.
 */
package app.startup2;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import app.shared.activity.login.BaseLoginLogic;
import shared.app.AppStartupParamsMgr;
import app.shared.persistent.AppConfig;

public abstract class AutoLoginHelper {
   public static void addAutoLoginExtras(AppStartupParamsMgr.StartupMode startupMode, Intent intent) {
      if (startupMode.autoLoginAllowed()) {
         // Both flags are set only when the paper-trading setting differs from liveModeRequire.
         // For example, paper trading on with liveModeRequire false gives true != false, so the
         // extras are added.
         if (AppConfig.instance.getPaperTrading() != startupMode.liveModeRequire()) {
            intent.putExtra("sab.gt.form.login.ro", true);
            intent.putExtra("sab.gt.paid.auto.login", true);
         }
      }
   }

   public static void addDemoLoginExtra(Activity launcher, Intent sender) {
      boolean isDemo = isDemoLaunch(launcher);
      if (isDemo) {
         sender.putExtra("sab.gt.demo.auto.login", true);
      }
   }

   public static void markDemoLoginTime(Intent intent) {
      if (isDemoIntent(intent)) {
         Log.w("aTws", "setting demoAutoLoginRequestTime...");
         BaseLoginLogic.setDemoAutoLoginRequestTime(System.currentTimeMillis());
      }
   }

   public static boolean isDemoLaunch(Activity launcher) {
      Intent sender = launcher.getIntent();
      return isDemoIntent(sender);
   }

   public static boolean isDemoIntent(Intent sender) {
      if (null == sender) {
         return false;
      }
      boolean isDemo = sender.getDataString() != null && sender.getDataString().startsWith("demo.trading.example");
      isDemo = isDemo || sender.getBooleanExtra("sab.gt.demo.auto.login", false);
      return isDemo;
   }

   public static boolean isDuplicateRun(Activity activity) {
      boolean duplicateRun = !activity.isTaskRoot();
      Log.i("aTws", "isDuplicateRun = " + duplicateRun);
      return duplicateRun;
   }
}
