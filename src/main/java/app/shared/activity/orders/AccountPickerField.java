/*
 * Spinner field for choosing an order's account, paired with an AccountChoicerView that is added
 * to the same container. Every selection, from setValue or applyValue, goes through selectAccount.
 * That method sets the spinner value and then pushes the same account into the choicer view and
 * refreshes its adapter, so the two views stay in step. Accounts are matched to text by account
 * code, which is also the text formatValue shows.
 */
package app.shared.activity.orders;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.shared.ui.component.AccountChoicerHolder;
import app.shared.ui.component.AccountChoicerView;
import alerts.AlertInfo;
import orders.OrderDisplayModel;
import res.LayoutIds;
import res.ViewIds;

public class AccountPickerField extends OrderParamItemSpinner {
   public final AccountChoicerHolder choicer;

   public AccountPickerField(Activity activity, ArrayList items, View view, int labelId, int valueId, OrderEntryBase.ValueChangeListener listener, AccountChoicerHolder choicer) {
      super(activity, items, view, labelId, valueId, listener);
      this.choicer = choicer;
   }

   /**
    * Configures the choicer view and refreshes its adapter before adding it to the container. The
    * field is then bound to the account picker label and spinner ids with no change listener.
    */
   public static AccountPickerField create(Activity activity, ArrayList items, ViewGroup container) {
      AccountChoicerHolder holder = AccountChoicerHolder.createDefaultHolder(activity);
      AccountChoicerView choicerView = holder.getChoicerView();
      choicerView.showAllocations(20L);
      choicerView.changeAccount(false);
      choicerView.respectPrivacyMode(false);
      choicerView.updateAdapter();
      holder.addTo(container);
      return new AccountPickerField(activity, items, container, ViewIds.accountPickerLabel, ViewIds.accountPickerSpinner, OrderEntryBase.ValueChangeListener.NONE, holder);
   }

   @Override
   public void applyValue(Object value) {
      // Only an OrderDisplayModel or AlertInfo yields an account; any other input becomes null and
      // leaves the selection unchanged.
      if(value instanceof OrderDisplayModel) {
         value = ((OrderDisplayModel)value).getAccount();
      } else if(value instanceof AlertInfo) {
         value = ((AlertInfo)value).getAccount();
      } else {
         value = null;
      }

      if(value instanceof Account) {
         this.selectAccount((Account)value);
      } else if(value != null) {
         String name = value.toString();
         Account account = this.parseValue(name);
         if(account == null) {
            account = AllocationDataHolder.findAccount(name, AllocationDetailsHolder.SearchBy.NAME);
         }

         this.selectAccount(account);
      }

   }

   @Override
   public OrderParamItemSpinner.ItemAdapter createAdapter(Activity activity, List items) {
      // Closed rows use the accountSpinnerItem layout; open drop-down rows use
      // accountDropdownItem.
      AccountDropDownAdapter adapter = new AccountDropDownAdapter(this, activity, LayoutIds.accountSpinnerItem, ViewIds.accountItemText, items, activity);
      adapter.setDropDownViewResource(LayoutIds.accountDropdownItem);
      return adapter;
   }

   @Override
   public String formatValue(Object value) {
      return this.getAccountName((Account)value);
   }

   @Override
   public Account parseValue(String text) {
      // Linear scan that returns the first item whose account code equals text. It returns null
      // for an empty list or when nothing matches.
      Iterator iterator = this.getItemList().iterator();

      Account account;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         account = (Account)iterator.next();
      } while(!account.getAccountCode().equals(text));

      return account;
   }

   public String getAccountName(Account account) {
      return account.getAccountCode();
   }

   public void selectAccount(Account account) {
      // Calls super.setValue because this class's setValue routes back here and would recurse. The
      // content view must be an AccountChoicerView.
      super.setValue(account);
      ((AccountChoicerView)this.getContentView()).selectedAccount(account);
      ((AccountChoicerView)this.getContentView()).updateAdapter();
   }

   @Override
   public void setEditMode(boolean editing) {
      super.setEditMode(editing);
      // Entering edit mode refreshes the choicer. Leaving it only recomputes the choicer view's
      // visibility.
      if(editing) {
         this.choicer.refresh();
      } else {
         AccountChoicerHolder.updateViewVisibility(this.choicer.getChoicerView());
      }

   }

   @Override
   public void setValue(Object value) {
      this.selectAccount((Account)value);
   }
}
