/*
 * Hosts one web-driven OptionExerciseFragment and passes it the launching intent's extras as its
 * arguments. The activity is never a navigation root and uses a title bar with a back button. The
 * fragment decides whether the trade launchpad is shown.
 */
package app.activity.exercise;

import android.os.Bundle;

import app.activity.webdriver.WebDrivenFragmentActivity;
import sab.gt.app.R;

public class OptionExerciseActivity<FragT extends OptionExerciseFragment> extends WebDrivenFragmentActivity<FragT> {

   @Override
   public FragT createFragment() {
     OptionExerciseFragment frag = new OptionExerciseFragment();
     frag.setArguments(getIntent().getExtras());
     // The instance is always a plain OptionExerciseFragment, cast to the type parameter.
     return (FragT) frag;
   }

   @Override
   public int customTitleLayoutId() {
     return R.layout.window_title_default_back;
   }

   @Override
   public boolean isNavigationRoot() {
     return false;
   }

   @Override
   public boolean enableImpactTradeLaunchpad() {
       // With no fragment yet, isNavigationRoot() is false, so this yields false.
       OptionExerciseFragment frag = (OptionExerciseFragment) fragment();
       if (frag != null) {
           return frag.enableImpactTradeLaunchpad();
       } else {
           return isNavigationRoot() && super.enableImpactTradeLaunchpad();
       }
   }

   @Override
   public void onCreateGuarded(Bundle icicle) {
      super.onCreateGuarded(icicle);
   }
}
