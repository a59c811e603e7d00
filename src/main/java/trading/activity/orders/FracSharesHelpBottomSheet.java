/*
 * A bottom sheet about fractional shares that offers an enable button and a cancel button, and
 * tags the dialog and both buttons with "FRACTIONS_AD" for view tracking. Either button marks the
 * "FRAC_SHARES" intro as shown, asks the order edit fragment to refresh its fractions ad and then
 * dismisses the sheet. The enable button also turns fractional shares on in that fragment. The
 * fragment calls happen only when the host activity is an OrderEditActivity with a fragment
 * present.
 */
package trading.activity.orders;

import shared.app.BaseClient;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import app.tracking.ViewHierarchyUtils;

import sab.gt.app.R;
import app.shared.ui.TwsBottomSheetDialogFragment;

public class FracSharesHelpBottomSheet extends TwsBottomSheetDialogFragment {
   private void enableFracShares() {
      FragmentActivity activity = this.getActivity();
      if (activity instanceof OrderEditActivity) {
         OrderEditFragment fragment = ((OrderEditActivity)activity).fragment();
         if (fragment != null) {
            fragment.enableFracShares();
         }
      }

   }

   private void suppress() {
      // The intro is marked as shown before the fragment lookup, so the flag is kept even when no
      // order edit fragment can be reached.
      BaseClient.getInstance().getIntroManager().markShown("FRAC_SHARES");
      FragmentActivity activity = this.getActivity();
      if (activity instanceof OrderEditActivity) {
         OrderEditFragment fragment = ((OrderEditActivity)activity).fragment();
         if (fragment != null) {
            fragment.updateFractionsAd();
         }
      }

   }

   @Override
   public Dialog onCreateDialog(Bundle bundle) {
      var dialog = super.onCreateDialog(bundle);
      ViewHierarchyUtils.setDialogTag(dialog, "FRACTIONS_AD");
      return dialog;
   }

   @Override
   public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
      var view = inflater.inflate(R.layout.frac_shares_help, (ViewGroup)null);
      Button button = (Button)view.findViewById(R.id.enable_btn);
      ViewHierarchyUtils.setViewTag(button, "FRACTIONS_AD");
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View clicked) {
            // Suppress runs before enable, so the intro is marked and the ad refreshed before
            // fractional shares are switched on.
            FracSharesHelpBottomSheet.this.suppress();
            FracSharesHelpBottomSheet.this.enableFracShares();
            FracSharesHelpBottomSheet.this.dismiss();
         }
      });
      button = (Button)view.findViewById(R.id.cancel_btn);
      ViewHierarchyUtils.setViewTag(button, "FRACTIONS_AD");
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View clicked) {
            FracSharesHelpBottomSheet.this.suppress();
            FracSharesHelpBottomSheet.this.dismiss();
         }
      });
      return view;
   }
}
