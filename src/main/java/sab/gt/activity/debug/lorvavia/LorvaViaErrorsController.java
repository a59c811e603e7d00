/*
 * Controller for the debug errors screen. It swaps the errors list fragment and an alert fragment
 * inside the given frame. On first creation it adds a new list under the "errors" tag. After
 * recreation it finds the list and any alert by tag and sets itself again as their listener, since
 * listener fields are not restored with the fragments. Picking an error passes it to handleError,
 * confirming the alert returns to the list, and it supplies no model.
 */
package sab.gt.activity.debug.lorvavia;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.lorvavia.LorvaViaModel;

import sab.gt.activity.lorvavia.LorvaViaAlertFragment;
import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import app.alvonor.lorvavia.LorvaViaErrorDescriber;

public class LorvaViaErrorsController extends LorvaViaFragmentController implements LorvaViaErrorsFragment.LorvaViaErrorsListener {
   /**
    * Registered id, returned as the prefix for this controller's fragment transactions.
    */
   public static final String DEBUG_ERROR_TAG = LorvaViaModel.registerId("DBG_ERROR");

   // fields:

   public LorvaViaErrorsFragment errorsFragment;
   public LorvaViaAlertFragment alertFragment2;

   public LorvaViaErrorsController(Bundle savedInstanceState, LorvaViaHostFragment host, int frameLayoutId) {
      super(savedInstanceState, host, frameLayoutId);

      // On first creation the list is added directly; after a restore the child manager has
      // already recreated its fragments, so only the references and listeners are rebuilt.
      if (savedInstanceState == null) {
         errorsFragment = new LorvaViaErrorsFragment();
         getChildManager().beginTransaction().add(frameLayoutId, errorsFragment, "errors").commit();
      } else {
         FragmentManager fm = getChildManager();
         errorsFragment = (LorvaViaErrorsFragment) fm.findFragmentByTag("errors");
         alertFragment2 = (LorvaViaAlertFragment) fm.findFragmentByTag("alert");

         if (alertFragment2 != null) {
            alertFragment2.setOnLorvaViaAlertFragmentListener(this);
         }
      }

      // Covers both branches; after a restore the list can be missing, leaving errorsFragment null
      // until showErrorsFragment creates it.
      if (errorsFragment != null) {
         errorsFragment.setOnLorvaViaErrorsFragmentListener(this);
      }
   }

   @Override public BackPressedResult handleBackPressed() {
      BackPressedResult result = super.handleBackPressed();

      // When the base class did not handle back and the list is not showing, the list is shown and
      // back is reported as handled without leaving. Once the list is showing, the base result
      // passes through.
      if (!result.m_handled) {
         if (errorsFragment == null || !errorsFragment.isAdded()) {
            showErrorsFragment();
            result = BackPressedResult.HANDLED_AND_NOTBACK;
         }
      }

      return result;
   }

   // LorvaViaErrorsFragment.LorvaViaErrorsListener

   @Override public void onErrorSelected(LorvaViaErrorDescriber error) {
      handleError(error);
   }

   // LorvaViaAlertListener

   @Override public void onPositiveClick(int which) {
      showErrorsFragment();
   }

   @Override public void onNegativeClick(int which) {
   }

   // transaction prefix:

   @Override public String getTransactionPrefix() {
      return DEBUG_ERROR_TAG;
   }

   @Override public void refreshUi() { /* nothing */ }

   /**
    * Creates the list lazily when no reference exists and wires the listener before showing it,
    * under the same "errors" tag the constructor uses.
    */
   public final void showErrorsFragment() {
      if (errorsFragment == null) {
         errorsFragment = new LorvaViaErrorsFragment();
         errorsFragment.setOnLorvaViaErrorsFragmentListener(this);
      }

      showFragment(errorsFragment, "errors");
   }

   @Override public LorvaViaModel createModel() {
      return null;
   }

   @Override public void onPauseInternal() {
   }
}
