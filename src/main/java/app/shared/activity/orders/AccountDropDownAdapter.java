/*
 * Adapts account items for the account picker's spinner: the inherited adapter builds each
 * drop-down row, then an AccountRowBinder fills it from the Account at that position.
 */
package app.shared.activity.orders;

import account.Account;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.shared.ui.component.AccountRowBinder;

public class AccountDropDownAdapter extends OrderParamItemSpinner.ItemAdapter {
   public final AccountRowBinder helper;
   public final Activity activity;
   public final AccountPickerField picker;

   public AccountDropDownAdapter(AccountPickerField picker, Context context, int layoutId, int textViewId, List items, Activity activity) {
      // ItemAdapter is an inner class of OrderParamItemSpinner, so this qualified super call makes
      // picker its enclosing instance.
      picker.super(context, layoutId, textViewId, items);
      this.picker = picker;
      this.activity = activity;
      this.helper = new AccountRowBinder(activity);
   }

   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View dropDownView = super.getDropDownView(position, convertView, parent);
      // Every call binds the row again because convertView may be a recycled row from another
      // position. Every item must be an Account or the cast throws.
      this.helper.bind(dropDownView, (Account)this.getItem(position));
      return dropDownView;
   }
}
