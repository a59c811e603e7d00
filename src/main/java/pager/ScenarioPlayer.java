/*
 * Offers named UI play scenarios and routes the chosen one to play, which currently only logs an
 * error. A lazily created shared instance holds the enabled flag read by isEnabled and cleared by
 * disable.
 */
package pager;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

/**
 *         Holds the UI play scenarios and lets the user pick one to play.
 */
public class ScenarioPlayer {

   /**
    * Playing is disabled; only an error is logged.
    */
   public void play(int index, Activity activity) {
         String msg="UiPlay disabled during nav menu ";
         MessageUtils.logError(msg);
   }

   public static ScenarioPlayer getInstance() {
      // Created on first use; the instance field is public and can also be assigned directly.
      if(instance==null) {
         instance=new ScenarioPlayer();
      }
      return instance;
   }

   public final static String[] scenarios={
         "Portfolio",
         "Quotes",
   };

   // ---------------------------------------   Fields   ---------------------------------------

   public static ScenarioPlayer instance;
   public boolean enabled;

   // ---------------------------------------   Public Methods   ---------------------------------------

   public static void showScenarioDialog(final Activity activity) {
      // With one scenario it plays index 0 directly; with the two listed here a dialog is shown
      // and the tapped row's position, 0 for Portfolio or 1 for Quotes, becomes the play index.
      if(scenarios.length==1) {
         ScenarioPlayer.getInstance().play(0, activity);
      } else {
         AlertDialog.Builder builder=BaseUIUtil.newAlertDialogBuilder(activity);
         builder.setTitle("Select scenario to play");
         builder.setItems(scenarios, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int type) {
               Toast.makeText(activity, "UiPlay started. type="+type, Toast.LENGTH_SHORT).show();
               ScenarioPlayer.getInstance().play(type, activity);
            }
         });
         AlertDialog alertDialog=builder.create();
         alertDialog.show();
      }
   }

   public static boolean isEnabled() {
      return getInstance().enabled;
   }

   public static void disable() {
      ScenarioPlayer instance=getInstance();
      instance.enabled=false;
   }
}
