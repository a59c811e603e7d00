/*
 * Builds the check-deposit form and reports what the user does to a DepositCheckListener. The form
 * has an account choice, an amount field, front and back check photos, a deposit-limit link and a
 * checkbox to make the chosen account the default. Small holder classes keep each part's state in
 * plain fields, so the state outlives the views. onCreateGuarded seeds the holders from the
 * arguments or from saved state, onCreateViewGuarded binds them to fresh views,
 * onDestroyViewGuarded unbinds them, and onSaveInstanceGuarded writes back what onCreateGuarded
 * restores. The host pushes photos and validity results in through the public setters, which
 * update stored state even while no view exists.
 */
package sab.gt.activity.lorvavia.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.textfield.TextInputLayout;

import app.compat.AndroidResources;
import app.directdebit.DirectDebitAccount;
import app.key.KeyLabel;

import java.text.NumberFormat;
import java.text.ParseException;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;

import utils.NumberUtils;

public class LorvaViaCheckDepositFragment extends LorvaViaBaseFragment
{
   private TextInputLayout m_amountIL;
   private LorvaViaCheckDepositFragment.DepositCheckListener m_listener;
   /**
    * Holds the checkbox state as two indexes: selectedIndex is the account chosen to become the
    * default (-1 for none) and defaultIndex is the account currently shown. The box is checked
    * when the two match.
    */
   private final LorvaViaCheckDepositFragment.DefaultAccountController m_defaultAccount = new LorvaViaCheckDepositFragment.DefaultAccountController();
   private final LorvaViaCheckDepositFragment.DepositLimitView m_depositLimit = new LorvaViaCheckDepositFragment.DepositLimitView();
   private final LorvaViaCheckDepositFragment.AccountSelector m_accountSelector = new LorvaViaCheckDepositFragment.AccountSelector();
   private final LorvaViaCheckDepositFragment.CheckImageHolder m_checkFront = new LorvaViaCheckDepositFragment.CheckImageHolder();
   private final LorvaViaCheckDepositFragment.CheckImageHolder m_checkBack = new LorvaViaCheckDepositFragment.CheckImageHolder();
   private static final String ACCOUNT_SELECTED = "LorvaViaCheckDepositFragment.accountSelected";
   /**
    * Shared by the arguments and the saved state with different meanings: in the arguments it is
    * the index of the default account, in saved state it is the controller's selectedIndex.
    */
   private static final String ACCOUNT_DEFAULT = "LorvaViaCheckDepositFragment.accountDefault";
   private static final String ACCOUNTS = "LorvaViaCheckDepositFragment.accounts";
   private static final String CHECK_FRONT_VALIDITY = "LorvaViaCheckDepositFragment.checkFrontValidity";
   private static final String CHECK_BACK_VALIDITY = "LorvaViaCheckDepositFragment.checkBackValidity";
   private static final String SHOW_INFO = "showInfo";
   private final NumberFormat m_numberFormat;

   /**
    * These static accessors let the anonymous click listeners below reach the selector and the
    * listener. They are read at click time, so a listener set after the view was built is still
    * used.
    */
   public static LorvaViaCheckDepositFragment.AccountSelector getAccountSelector(LorvaViaCheckDepositFragment frag) {
      return frag.m_accountSelector;
   }

   public static LorvaViaCheckDepositFragment.DepositCheckListener getListener(LorvaViaCheckDepositFragment frag) {
      return frag.m_listener;
   }

   /**
    * Packs the accounts, the default account's index and the info flag into the arguments. The
    * search walks down from the last account and stops at index 0 without comparing it, so a name
    * that matches no account stores 0. For example, with three accounts and the second one's name,
    * i goes from 2 to 1 and stops. With a null name or no accounts, the key is left out and
    * onCreateGuarded falls back to 0.
    */
   public static LorvaViaCheckDepositFragment createFragment(
      DirectDebitAccount[] accounts, String defaultAccountName, boolean showReferenceNumber) {
      LorvaViaCheckDepositFragment fragment = new LorvaViaCheckDepositFragment();
      Bundle argsBundle = createBundle(0);
      argsBundle.putParcelableArray(
         "LorvaViaCheckDepositFragment.accounts",
         accounts);
      if (defaultAccountName != null && accounts.length > 0) {
         int i = accounts.length - 1;

         while(i > 0 && !accounts[i].getAccountName().equals(defaultAccountName)) {
            --i;
         }

         argsBundle.putInt("LorvaViaCheckDepositFragment.accountDefault", i);
      }

      argsBundle.putBoolean("showInfo", showReferenceNumber);
      fragment.setArguments(argsBundle);
      return fragment;
   }

   /**
    * Turns the form into one listener call: the selected account, the parsed amount and, when the
    * checkbox holds a choice, that account's name. Nothing happens if no listener is set.
    */
   private void onSubmitClicked() {
      if (this.m_listener != null) {
         DirectDebitAccount selectedAccount = this.m_accountSelector.getSelectedAccount();
         double amount;

         try {
            // NumberFormat.parse reads the longest leading number in the text, so "12abc" gives
            // 12. Text with no leading number throws ParseException, and NaN is passed on as the
            // amount.
            Number parsed = this.m_numberFormat.parse(this.m_amountIL.getEditText().getText().toString());
            amount = parsed.doubleValue();
         } catch (ParseException | NullPointerException e) {
            this.logger().err(e.getMessage());
            amount = Double.NaN;
         }

         String accountToUpdate = null;
         // -1 means the checkbox holds no account, so null is passed as the default name.
         int accountToUpdateIndex = this.m_defaultAccount.getSelectedIndex();
         if (accountToUpdateIndex >= 0) {
            accountToUpdate = this.m_accountSelector.getAccount(accountToUpdateIndex)
               .getAccountName();
         }

         this.m_listener.onDepositSubmitted(selectedAccount, amount, accountToUpdate);
      }
   }

   @Override
   public int getTitleTextResId() {
      return R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE;
   }

   public void isAmountValid(KeyLabel errorMessage) {
      setEditTextErrorState(this.m_amountIL, errorMessage);
   }

   /**
    * The holder stores the flag and marks the thumbnail activated when the photo is invalid, if a
    * thumbnail is bound.
    */
   public void isCheckBackValid(boolean isValid) {
      this.m_checkBack.setValid(isValid);
   }

   public void isCheckFrontValid(boolean isValid) {
      this.m_checkFront.setValid(isValid);
   }

   @Override
   public void onCreateGuarded(Bundle savedInstanceState) {
      super.onCreateGuarded(savedInstanceState);
      // The array comes back typed as Parcelable[], so it is copied into a DirectDebitAccount[].
      // arraycopy type-checks each element and throws ArrayStoreException if one is not a
      // DirectDebitAccount.
      Parcelable[] parcelables = this.getArguments().getParcelableArray("LorvaViaCheckDepositFragment.accounts");
      DirectDebitAccount[] accounts = DirectDebitAccount.CREATOR.newArray(parcelables.length);
      System.arraycopy(parcelables, 0, accounts, 0, parcelables.length);
      // Both photo holders share one placeholder drawable, and each gets its own caption and
      // retake caption.
      Drawable placeholderImage = AppCompatResources.getDrawable(
         this.requireContext(), R.drawable.tws_camera);
      CharSequence frontCaption =
         this.getResources().getText(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_CHECK_FRONT);
      CharSequence frontRetakeCaption = this.getResources().getText(
         R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_CHECK_FRONT_RETAKE);
      this.m_checkFront.setPlaceholder(placeholderImage, frontCaption, frontRetakeCaption);
      CharSequence backCaption =
         this.getResources().getText(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_CHECK_BACK);
      CharSequence backRetakeCaption = this.getResources().getText(
         R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_CHECK_BACK_RETAKE);
      this.m_checkBack.setPlaceholder(placeholderImage, backCaption, backRetakeCaption);
      // On a first create, the stored default is both the selected account and the
      // default-checkbox account, so the box starts checked. The deposit limit is seeded on both
      // paths and set again when the spinner reports its selection.
      if (savedInstanceState == null) {
         int defaultAccount =
            this.getArguments()
               .getInt("LorvaViaCheckDepositFragment.accountDefault", 0);
         int selectedAccount = defaultAccount;
         this.m_defaultAccount.setIndexes(defaultAccount, defaultAccount);
         this.m_depositLimit.setLimit(accounts[selectedAccount].getAccountKey());
         this.m_accountSelector.setAccounts(accounts, selectedAccount);
      } else {
         // The saved selection defaults to -1, which setAccounts raises to 0. The controller gets
         // the saved checkbox choice and the saved spinner position.
         int selectedAccount = savedInstanceState.getInt(
            "LorvaViaCheckDepositFragment.accountSelected", -1);
         this.m_defaultAccount.setIndexes(
            savedInstanceState.getInt("LorvaViaCheckDepositFragment.accountDefault", -1),
            selectedAccount
         );
         this.m_accountSelector.setAccounts(accounts, selectedAccount);
         // No spinner is bound yet, so getSelectedPosition returns the clamped stored index. This
         // keeps the array access in range even when the saved value was -1.
         this.m_depositLimit.setLimit(accounts[this.m_accountSelector.getSelectedPosition()].getAccountKey());
         // A missing validity flag counts as valid.
         this.m_checkFront.setValid(savedInstanceState.getBoolean("LorvaViaCheckDepositFragment.checkFrontValidity", true));
         this.m_checkBack.setValid(savedInstanceState.getBoolean("LorvaViaCheckDepositFragment.checkBackValidity", true));
      }
   }

   @Override
   public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Binding a holder copies its stored state onto the new view, so these same calls restore
      // the form after the view is recreated.
      final View v = inflater.inflate(R.layout.lorvavia_check_deposit_fragment, container, false);
      // The info text is shown only when the showInfo argument was true; otherwise it is hidden.
      TextViewHelper.setMessageResource(
         v.requireViewById(R.id.infoTextView),
         R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_INFO,
         this.requireArguments().getBoolean("showInfo")
      );
      final CheckBox defaultCheckBox = v.findViewById(R.id.defaultCheckbox);
      this.m_defaultAccount.bind(defaultCheckBox);
      final TextView limitButton = v.findViewById(R.id.limitButton);
      this.m_depositLimit.bind(limitButton, new android.view.View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (LorvaViaCheckDepositFragment.getListener(LorvaViaCheckDepositFragment.this) != null) {
               DirectDebitAccount selectedAccount = LorvaViaCheckDepositFragment.getAccountSelector(LorvaViaCheckDepositFragment.this).getSelectedAccount();
               LorvaViaCheckDepositFragment.getListener(LorvaViaCheckDepositFragment.this).onLimitClicked(selectedAccount);
            }

         }
      });
      final ViewSwitcher panel = v.findViewById(R.id.accountPanel);
      // The selector is bound after the checkbox and the limit view, so the visibility and limit
      // changes it makes reach views that are already bound.
      this.m_accountSelector.bind(panel, this.m_defaultAccount, this.m_depositLimit);
      this.m_amountIL = v.findViewById(R.id.amountHolder);
      final ImageButton frontThumbnail = v.findViewById(R.id.checkFrontImage);
      final Button takeFrontPhotoButton = v.findViewById(R.id.checkFrontButton);
      // The thumbnail and the button share one listener, so tapping either asks the host for the
      // front photo.
      this.m_checkFront.bind(frontThumbnail, takeFrontPhotoButton, new android.view.View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (LorvaViaCheckDepositFragment.getListener(LorvaViaCheckDepositFragment.this) != null) {
               LorvaViaCheckDepositFragment.getListener(LorvaViaCheckDepositFragment.this).onCheckFrontClicked();
            }

         }
      });
      final ImageButton backThumbnail = v.findViewById(R.id.checkBackImage);
      final Button takeBackPhotoButton = v.findViewById(R.id.checkBackButton);
      this.m_checkBack.bind(backThumbnail, takeBackPhotoButton, new android.view.View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (LorvaViaCheckDepositFragment.getListener(LorvaViaCheckDepositFragment.this) != null) {
               LorvaViaCheckDepositFragment.getListener(LorvaViaCheckDepositFragment.this).onCheckBackClicked();
            }

         }
      });
      TextView messageTextView = v.findViewById(R.id.messageTextView);
      this.preprocessHtmlAndSetText(messageTextView, R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_MESSAGE);
      // Submit goes through onSubmitClicked, which reads the form at click time.
      v.requireViewById(R.id.actionButton).setOnClickListener(view -> onSubmitClicked());

      return v;
   }

   @Override
   public void onDestroyGuarded() {
      super.onDestroyGuarded();
      // Bitmaps and captions are dropped only when the fragment itself is destroyed; tearing down
      // just the view keeps them for the next bind.
      this.m_checkFront.clear();
      this.m_checkBack.clear();
   }

   @Override
   public void onDestroyViewGuarded() {
      super.onDestroyViewGuarded();
      // Unbinding clears the holders' view references, so later setter calls update only stored
      // state and do not touch detached views.
      this.m_checkFront.unbind();
      this.m_checkBack.unbind();
      this.m_defaultAccount.unbind();
      this.m_depositLimit.unbind();
      this.m_accountSelector.unbind();
   }

   @Override
   public void onSaveInstanceGuarded(Bundle outState) {
      super.onSaveInstanceGuarded(outState);
      // The checkbox choice is saved under the key that the arguments use for the default index.
      // onCreateGuarded reads this key from the saved bundle only when it is restoring.
      outState.putInt("LorvaViaCheckDepositFragment.accountDefault", this.m_defaultAccount.getSelectedIndex());
      outState.putInt("LorvaViaCheckDepositFragment.accountSelected", this.m_accountSelector.getSelectedPosition());
      outState.putBoolean("LorvaViaCheckDepositFragment.checkFrontValidity", this.m_checkFront.isValid());
      outState.putBoolean("LorvaViaCheckDepositFragment.checkBackValidity", this.m_checkBack.isValid());
   }

   /**
    * Passing null returns the slot to its placeholder. The call works before or after the view
    * exists.
    */
   public void setCheckBack(Bitmap bmp) {
      this.m_checkBack.setImage(bmp);
   }

   public void setCheckFront(Bitmap bmp) {
      this.m_checkFront.setImage(bmp);
   }

   public void setOnLorvaViaCheckDepositFragmentListener(LorvaViaCheckDepositFragment.DepositCheckListener listener) {
      this.m_listener = listener;
   }

   public LorvaViaCheckDepositFragment() {
      super();
      // Amounts are parsed with NumberUtils.locale, so grouping and decimal separators follow that
      // locale.
      this.m_numberFormat = NumberFormat.getInstance(NumberUtils.locale);
   }

   /**
    * Tracks the chosen account. While a spinner is bound, the spinner answers the getters.
    * Otherwise selectedIndex answers, and so does selectedAccount, which bind sets only for the
    * single-account layout.
    */
   public static class AccountSelector {
      public DirectDebitAccount selectedAccount;
      public DirectDebitAccount[] accounts;
      public Spinner spinner;
      public int selectedIndex;

      public AccountSelector() {
         super();
      }

      public DirectDebitAccount getAccount(int index) {
         return this.accounts[index];
      }

      public DirectDebitAccount getSelectedAccount() {
         Spinner spinner = this.spinner;
         // With no spinner, this returns the account stored by bind, or null if none was stored.
         return spinner != null ? (DirectDebitAccount)spinner.getSelectedItem() : this.selectedAccount;
      }

      public int getSelectedPosition() {
         Spinner spinner = this.spinner;
         return spinner != null ? spinner.getSelectedItemPosition() : this.selectedIndex;
      }

      public void setAccounts(DirectDebitAccount[] accounts, int selectedIndex) {
         this.accounts = accounts;
         // Negative indexes, such as the -1 default from saved state, are clamped to 0.
         this.selectedIndex = Math.max(selectedIndex, 0);
      }

      /**
       * With more than one account, child 0 of the switcher must be a Spinner. Otherwise child 1
       * must be a TextView, which shows the lone account's title, and the checkbox is hidden.
       */
      public void bind(final ViewSwitcher parent, final LorvaViaCheckDepositFragment.DefaultAccountController defaultAccount,
         final LorvaViaCheckDepositFragment.DepositLimitView depositLimit) {
         if (this.accounts.length > 1) {
            defaultAccount.show();
            this.selectedAccount = null;
            parent.setDisplayedChild(0);
            this.spinner = (Spinner)parent.getChildAt(0);
            LorvaViaCheckDepositFragment.AccountAdapter adapter = new LorvaViaCheckDepositFragment.AccountAdapter(
               parent.getContext(),
               this.accounts
            );
            this.spinner.setOnItemSelectedListener(
               new AdapterView.OnItemSelectedListener() {
                  @Override
                  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                     // Each selection stores the position, tells the checkbox controller which
                     // account is now shown so it can recheck itself, and refreshes the limit view
                     // for that account.
                     AccountSelector.this.selectedIndex = position;
                     defaultAccount.setDefaultIndex(position);
                     DirectDebitAccount selectedAccount = AccountSelector.this.getAccount(position);
                     depositLimit.setLimit(selectedAccount.getAccountKey());
                  }

                  @Override
                  public void onNothingSelected(AdapterView<?> parent) {
                  }
               }
            );
            this.spinner.setAdapter(adapter);
            // The listener is attached before this call, so the restored selection is reported
            // through it as well.
            this.spinner.setSelection(this.selectedIndex);
         } else {
            defaultAccount.hide();
            this.selectedAccount = this.accounts[0];
            this.spinner = null;
            parent.setDisplayedChild(1);
            TextView label = (TextView)parent.getChildAt(1);
            label.setText(this.selectedAccount.getTitle());
         }

      }

      public void unbind() {
         this.spinner = null;
      }
   }

    public abstract static class TextViewHelper {
        /**
         * Sets the text, then shows or hides the view. It returns the view when shown and null
         * when hidden.
         */
        public static TextView setMessage(TextView targetTextView, CharSequence text, boolean visible) {
            targetTextView.setText(text);
            if (visible) {
                targetTextView.setVisibility(View.VISIBLE);
                return targetTextView;
            } else {
                targetTextView.setVisibility(View.GONE);
                return null;
            }
        }

        public static TextView setMessageResource(TextView targetTextView, int resourceId, boolean visible) {
            CharSequence text = AndroidResources.getStringWithArgs(resourceId, "${keyApp}");
            return setMessage(targetTextView, text, visible);
        }
    }

   /**
    * Callbacks to the host. In onDepositSubmitted, amount may be NaN and defaultAccountName is
    * null when no account is to become the default.
    */
   public interface DepositCheckListener {
      void onCheckFrontClicked();

      void onCheckBackClicked();

      void onDepositSubmitted(DirectDebitAccount account, double amount, String defaultAccountName);

      void onLimitClicked(DirectDebitAccount account);
   }

   /**
    * Spinner adapter over the account array. Item ids are the positions, and each row is the
    * dropdown item layout showing the account title.
    */
   public static class AccountAdapter extends BaseAdapter {
      public final LayoutInflater inflater;
      public final DirectDebitAccount[] accounts;

      public AccountAdapter(Context context, DirectDebitAccount[] accounts) {
         super();
         this.inflater = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
         this.accounts = accounts;
      }

      @Override
      public DirectDebitAccount getItem(int pos) {
         return this.accounts[pos];
      }

      @Override
      public long getItemId(int pos) {
         return (long)pos;
      }

      @Override
      public int getCount() {
         return this.accounts.length;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         TextView view;
         // A recycled row is reused as it is; the cast expects the layout's root to be a TextView.
         if (convertView != null) {
            view = (TextView) convertView;
         } else {
            view = (TextView) this.inflater.inflate(
               R.layout.support_simple_spinner_dropdown_item,
               parent, false);
         }

         view.setText(this.getItem(position).getTitle());
         return view;
      }
   }

   /**
    * Keeps one photo slot's bitmap, captions and validity apart from its views. setImage and
    * setValid therefore work while unbound, and bind redraws the image and caption from the stored
    * state.
    */
   public static class CheckImageHolder {
      /**
       * Stored inverted, so a new holder starts out valid.
       */
      public boolean invalid;
      public ImageButton imageButton;
      public Button button;
      public Bitmap image;
      public Drawable placeholderDrawable;
      public CharSequence placeholderText;
      public CharSequence retakeText;

      public void setValid(boolean valid) {
         this.invalid = !valid;
         if (this.imageButton != null) {
            this.imageButton.setActivated(this.invalid);
         }

      }

      public boolean isValid() {
         return !this.invalid;
      }

      public void setPlaceholder(Drawable drawable, CharSequence text, CharSequence retakeText) {
         this.placeholderDrawable = drawable;
         this.placeholderText = text;
         this.retakeText = retakeText;
      }

      /**
       * With no image, the placeholder drawable and caption from setPlaceholder are shown; with an
       * image, the bitmap and the retake caption are shown.
       */
      public void bind(ImageButton imageButton, Button button, View.OnClickListener onClickListener) {
         this.imageButton = imageButton;
         this.imageButton.setOnClickListener(onClickListener);
         this.button = button;
         this.button.setOnClickListener(onClickListener);
         if (this.image == null) {
            this.showPlaceholder();
         } else {
            this.showImage();
         }

      }

      public void clear() {
         this.placeholderDrawable = null;
         this.placeholderText = null;
         this.retakeText = null;
         this.image = null;
      }

      public void unbind() {
         this.imageButton = null;
         this.button = null;
      }

      public final void showPlaceholder() {
         this.imageButton.setImageDrawable(this.placeholderDrawable);
         this.button.setText(this.placeholderText);
      }

      public final void showImage() {
         this.imageButton.setImageBitmap(this.image);
         this.button.setText(this.retakeText);
      }

      public void setImage(Bitmap bmp) {
         // A null bitmap reverts to the placeholder only when an image was present, so repeated
         // nulls do nothing. The views are touched only while bound.
         if (bmp == null) {
            if (this.image != null) {
               if (this.imageButton != null) {
                  this.showPlaceholder();
               }

               this.image = null;
            }
         } else {
            this.image = bmp;
            if (this.imageButton != null) {
               this.showImage();
            }
         }

      }
   }

   /**
    * Shows the limit link only for accounts with a non-null key. The visibility is remembered, so
    * a later bind applies it.
    */
   public static class DepositLimitView {
      public TextView textView;
      public int visibility = View.VISIBLE;

      public void bind(TextView view, View.OnClickListener listener) {
         this.textView = view;
         this.textView.setVisibility(this.visibility);
         this.textView.setOnClickListener(listener);
      }

      /**
       * Callers pass the account key; only whether it is null matters here.
       */
      public void setLimit(String limitText) {
         this.visibility = limitText == null ? View.GONE : View.VISIBLE;
         if (this.textView != null) {
            this.textView.setVisibility(this.visibility);
         }

      }

      public void unbind() {
         this.textView = null;
      }
   }

   public static class DefaultAccountController {
      public CheckBox checkBox;
      public int visibility = View.VISIBLE;
      public int selectedIndex = -1;
      public int defaultIndex = 0;

      public int getSelectedIndex() {
         return this.selectedIndex;
      }

      public void hide() {
         this.visibility = View.GONE;
         if (this.checkBox != null) {
            this.checkBox.setVisibility(this.visibility);
         }

      }

      /**
       * Called when the spinner moves. The box is checked when the shown account equals the chosen
       * one, for example a choice of 2 with the spinner moved to 2.
       */
      public void setDefaultIndex(int defaultIndex) {
         this.defaultIndex = defaultIndex;
         if (this.checkBox != null) {
            this.checkBox.setChecked(this.selectedIndex == this.defaultIndex);
         }

      }

      public void setIndexes(int selectedIndex, int defaultIndex) {
         this.selectedIndex = selectedIndex;
         this.defaultIndex = defaultIndex;
      }

      public void show() {
         this.visibility = View.VISIBLE;
         if (this.checkBox != null) {
            this.checkBox.setVisibility(this.visibility);
         }

      }

      public void bind(CheckBox view) {
         this.checkBox = view;
         this.checkBox.setVisibility(this.visibility);
         // The checked state is set before the listener is attached, so this initial sync does not
         // change selectedIndex.
         this.checkBox.setChecked(this.selectedIndex == this.defaultIndex);
         this.checkBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               // Checking records the shown account as the choice. Unchecking clears the choice
               // only if it is the shown account. For example, with choice 2 and the spinner moved
               // to 1, setDefaultIndex(1) unchecks the box, the listener sees 2 != 1 and keeps 2,
               // so the choice survives.
               if (isChecked) {
                  DefaultAccountController.this.selectedIndex = DefaultAccountController.this.defaultIndex;
               } else if (DefaultAccountController.this.selectedIndex == DefaultAccountController.this.defaultIndex) {
                  DefaultAccountController.this.selectedIndex = -1;
               }

            }
         });
      }

      public void unbind() {
         this.checkBox = null;
      }
   }
}
