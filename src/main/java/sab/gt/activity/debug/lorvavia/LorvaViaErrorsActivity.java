/*
 * Debug activity that hosts the LorvaVia errors host fragment. Before the base setup runs, it
 * expands the "${keyApp}" placeholder in its own title through UiStrings.
 */
package sab.gt.activity.debug.lorvavia;

import android.os.Bundle;

import app.strings.UiStrings;

import sab.gt.activity.lorvavia.LorvaViaActivity;

public class LorvaViaErrorsActivity extends LorvaViaActivity<LorvaViaErrorsHostFragment> {
   @Override public LorvaViaErrorsHostFragment createHostFragment() {
      return new LorvaViaErrorsHostFragment();
   }

   @Override public void onCreateGuarded(Bundle savedInstanceState) {
      setTitle(UiStrings.expandArgs(getTitle().toString(), "${keyApp}"));
      super.onCreateGuarded(savedInstanceState);
   }
}
