/*
 * Shows one deposited check: account, amount, date, status with an optional message, transaction
 * number, account code and name, and an optional photo. onCreateGuarded reads theme colours, which
 * colour the amount and status text. onViewCreatedGuarded inflates the content stub and finds its
 * views. setCheck stores the data and fills the views at once if they exist; otherwise
 * onViewCreatedGuarded fills them from the stored values. onDestroyViewGuarded drops the view
 * references and onDestroyGuarded drops the bitmap.
 */
package sab.gt.activity.lorvavia.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;

import lorvavia.check.DepositDetails;
import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import activity.lorvavia.directdebit.ImageFragment.CheckImage;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;

public class LorvaViaCheckDetailsFragment extends LorvaViaBaseFragment {
   private DepositDetails m_check;
   private TextView m_accountTV;
   private Bitmap m_image;
   private TextView m_amountTV;
   private TextView m_dateTV;
   private TextView m_statusTV;
   private TextView m_statusMessageTV;
   private TextView m_idTV;
   private TextView m_checkRoutingNumberTV;
   private TextView m_checkAccountNumberTV;
   private ImageView m_checkIV;
   private ProgressBar m_updatingPB;
   private int m_negativeFgColor;
   private int m_positiveFgColor;
   private int m_secondaryFgColor;

   public static LorvaViaCheckDetailsFragment createFragment() {
      return new LorvaViaCheckDetailsFragment();
   }

   private void initCheckImage() {
      if (this.m_image != null) {
         this.m_checkIV.setImageBitmap(this.m_image);
         // With no image, the view is hidden.
         this.m_checkIV.setVisibility(View.VISIBLE);
      } else {
         // Passing null also clears any bitmap left from an earlier check before the view is
         // hidden.
         this.m_checkIV.setImageBitmap(null);
         this.m_checkIV.setVisibility(View.GONE);
      }

   }

   /**
    * Needs the views found in onViewCreatedGuarded. The progress bar is shown while the check
    * reports that it is updating.
    */
   private void initCheckUI(DepositDetails check) {
      this.m_updatingPB.setVisibility(check.isUpdating() ? View.VISIBLE : View.GONE);
      this.m_accountTV.setText(check.getAccount().getTitle());
      this.m_amountTV.setText(
         check.getAmountText(this.m_positiveFgColor, this.m_secondaryFgColor));
      this.m_dateTV.setText(check.getFormattedDate());
      this.m_statusTV.setText(
         check.getStatusDisplay(this.m_negativeFgColor, this.m_secondaryFgColor));
      CharSequence statusMessage = check.getStatusMessage();
      // The status message row collapses when the check has no message.
      if (statusMessage == null) {
         this.m_statusMessageTV.setVisibility(View.GONE);
      } else {
         this.m_statusMessageTV.setVisibility(View.VISIBLE);
         this.m_statusMessageTV.setText(statusMessage);
      }

      this.m_idTV.setText(Long.toString(check.getTransactionNumber()));
      this.m_checkRoutingNumberTV.setText(check.getAccountCode());
      this.m_checkAccountNumberTV.setText(check.getAccountName());
      this.initCheckImage();
   }

   /**
    * onViewCreatedGuarded finds the image view, the stub and the progress bar through these ids.
    */
   public int getCheckImageViewId() {
      return R.id.checkImageView;
   }

   public int getContentViewStubId() {
      return R.id.contentViewStub;
   }

   public int getProgressBarId() {
      return R.id.updatingProgressBar;
   }

   @Override
   public int getTitleTextResId() {
      return R.string.LORVAVIA_DEPOSITCHECK_DETAILS_TITLE;
   }

   @Override
   public void onCreateGuarded(Bundle savedInstanceState) {
      super.onCreateGuarded(savedInstanceState);
      // Colours are resolved against the inflater context's theme. Negative and secondary colour
      // the status; positive and secondary colour the amount.
      Context context = this.getLayoutInflater().getContext();
      this.m_negativeFgColor = BaseUIUtil.getThemeColor(context, R.attr.negative);
      this.m_positiveFgColor = BaseUIUtil.getThemeColor(context, R.attr.positive);
      this.m_secondaryFgColor = BaseUIUtil.getThemeColor(context, R.attr.secondary_text);
   }

   @Override
   public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.lorvavia_check_details_fragment, container, false);
   }

   @Override
   public void onDestroyGuarded() {
      super.onDestroyGuarded();
      this.m_image = null;
   }

   @Override
   public void onDestroyViewGuarded() {
      super.onDestroyViewGuarded();
      this.m_updatingPB = null;
      this.m_checkIV = null;
      this.m_accountTV = null;
      this.m_amountTV = null;
      this.m_dateTV = null;
      this.m_statusTV = null;
      this.m_statusMessageTV = null;
      this.m_idTV = null;
      this.m_checkRoutingNumberTV = null;
      this.m_checkAccountNumberTV = null;
   }

   @Override
   public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
      super.onViewCreatedGuarded(view, savedInstanceState);
      this.m_checkIV = view.findViewById(this.getCheckImageViewId());
      this.m_updatingPB = view.findViewById(this.getProgressBarId());
      ViewStub stub = view.findViewById(this.getContentViewStubId());
      // The stub is replaced by the details layout. A ViewStub can inflate only once, and here a
      // new stub comes with each new view.
      stub.setLayoutResource(R.layout.lorvavia_check_details_content);
      View contentView = stub.inflate();
      this.m_accountTV = contentView.findViewById(R.id.accountValue);
      this.m_amountTV = contentView.findViewById(R.id.amountValue);
      this.m_dateTV = contentView.findViewById(R.id.dateValue);
      this.m_statusTV = contentView.findViewById(R.id.statusValue);
      this.m_statusMessageTV = contentView.findViewById(R.id.statusMessageValue);
      this.m_idTV = contentView.findViewById(R.id.requestIdValue);
      this.m_checkRoutingNumberTV = contentView.findViewById(R.id.checkRoutingNumberValue);
      this.m_checkAccountNumberTV = contentView.findViewById(R.id.checkAccountNumberValue);
      // Applies a check that was set before the view existed.
      if (this.m_check != null) {
         this.initCheckUI(this.m_check);
      }

   }

   public void setCheck(DepositDetails check, Bitmap image) {
      this.m_check = check;
      this.m_image = image;
      // The progress bar doubles as the sign that the view is alive. It is nulled in
      // onDestroyViewGuarded, so calls made while no view exists only store the values.
      if (this.m_updatingPB != null) {
         this.initCheckUI(check);
      }

   }

   public void setCheck(DepositDetails check, CheckImage image) {
      // A null CheckImage becomes a null bitmap, which hides the image view.
      Bitmap bmp = image != null ? image.getBitmap() : null;
      this.setCheck(check, bmp);
   }
}
