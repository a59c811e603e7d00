/*
 * Binds the order-entry form of the book screen: a quantity editor, three price-offset editors, an
 * order-type spinner, and Simple and Complex tabs that switch complexMode. onOrderUpdated builds
 * the editors from the subscription's order rules and saved chooser state, and looks up the rows.
 * onSubscriptionBound and updateStopLimitRow then show or hide those rows according to complexMode
 * and the order type. A new selection in any editor, in the order-type spinner or on the other tab
 * calls host.changedByUser(true). prepareSubmit writes the editor selections, order type and mode
 * back into the chooser state and takes the price from the summary dialog.
 */
package alrafen;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.google.android.material.tabs.TabLayout;

import control.Price;
import control.PriceRule;

import app.alrafen.ui.OrderEntryView;
import app.alrafen.ui.OrderTypeItem;
import app.alrafen.ui.SavedOrderRule;

import sab.gt.app.R;
import app.shared.ui.editor.PriceSpinnerAdapter;
import app.shared.ui.editor.QuantityAdapter;
import app.shared.ui.editor.TwsSpinnerEditor;

public class OrderEntryFragment extends AlraFenPresenter
{
   public TabLayout tabLayout;
   public TwsSpinnerEditor quantityEditor;
   public TwsSpinnerEditor targetOffsetEditor;
   public View alraFenTargetOffsetRow;
   public TwsSpinnerEditor stopOffsetEditor;
   public View stopOffsetRow;
   public TwsSpinnerEditor stopLimitOffsetEditor;
   public View stopTypeRow;
   public View stopLimitOffsetRow;
   public Spinner stopTypeSpinner;

   public OrderEntryFragment(OrderEntryView fragmentHost, Intent intent)
   {
      super(fragmentHost, intent);
   }

   @Override
   public void bind(AlraFenSubscription subscription)
   {
      super.bind(subscription);

      tabLayout = (TabLayout) host.findViewById(R.id.tabs);
      setupTabs();
      updateWatermark();
   }

   @Override
   public int getSpinnerItemLayout()
   {
      return R.layout.support_simple_spinner_dropdown_item;
   }

   /**
    * Copies each editor's selection, the key of the selected order type and complexMode into the
    * subscription's chooser state, and marks it selected when confirmation is enabled. It then
    * sets the subscription price from the summary dialog.
    */
   @Override
   public void prepareSubmit()
   {
      SavedOrderRule r = subscription.getChooserState();
      r.setLimitPrice((int) quantityEditor.getSelection());
      r.setQuantity((Double) targetOffsetEditor.getSelection());

      r.setStopPrice((Double) stopOffsetEditor.getSelection());
      r.setOrderType(getOrderType().getOrderType().getKey());
      r.setTrailingOffset((Double) stopLimitOffsetEditor.getSelection());
      r.setActive(complexMode);

      r.setSelected(isConfirmEnabled());

      subscription.setPrice(summaryDialog.getSelectedPrice());
   }

   /**
    * Reads the row views that onOrderUpdated looks up, so it must run after onOrderUpdated.
    */
   @Override
   public void onSubscriptionBound()
   {
      // The three rows share one visibility: VISIBLE in complex mode, GONE in simple mode.
      int v = complexMode ? View.VISIBLE : View.GONE;
      alraFenTargetOffsetRow.setVisibility(v);
      stopOffsetRow.setVisibility(v);
      stopTypeRow.setVisibility(v);

      // The stop-limit row also needs a target order type. With complexMode true and a non-target
      // type it is GONE, the same result updateStopLimitRow gives.
      stopLimitOffsetRow
            .setVisibility(isTargetOrder() ? v : View.GONE);

   }

   /**
    * Builds the spinner for one offset. The order rules give the increment string for the saved
    * value, the price rule parses it, and the parsed value is passed to the adapter. The saved
    * value, formatted by the same rule, is then selected as text.
    */
   public final TwsSpinnerEditor createOffsetEditor(int id, PriceRule priceRule, double savedPriceValue)
   {
      String v = subscription.getOrderRules().getPriceIncrementFor(savedPriceValue);
      Price auto = priceRule.parseAuto(v);
      PriceSpinnerAdapter a = new PriceSpinnerAdapter(host.getActivity(), priceRule, auto.getValue());
      TwsSpinnerEditor editor = (TwsSpinnerEditor) findView(id);
      editor.setAdapter(a);
      String strVal = priceRule.createPrice(savedPriceValue).toString();
      editor.setSelection(strVal);
      return editor;
   }

   public final void setupTabs()
   {
      // The second addTab argument selects the tab, so the tab matching the current complexMode
      // starts selected. The listener is attached only afterwards, so this first selection does
      // not toggle the mode.
      tabLayout.addTab(tabLayout.newTab().setText(R.string.SIMPLE), !complexMode);
      tabLayout.addTab(tabLayout.newTab().setText(R.string.COMPLEX), complexMode);

      tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
      {
         @Override
         public void onTabSelected(TabLayout.Tab tab)
         {
            // With only two tabs, selecting one means leaving the other, so each selection flips
            // complexMode. Reselecting the current tab does nothing.
            toggleMode();
         }

         @Override
         public void onTabUnselected(TabLayout.Tab tab)
         {
         }

         @Override
         public void onTabReselected(TabLayout.Tab tab)
         {
         }
      });
   }

   public final void toggleMode()
   {
      complexMode = !complexMode;
      // After the flip, the row visibility and buttons are refreshed and the change is reported as
      // a user edit.
      onSubscriptionBound();
      updateButtonVisibility();
      host.changedByUser(true);
   }

   public final void updateStopLimitRow()
   {
      int c = complexMode && isTargetOrder() ? View.VISIBLE : View.GONE;
      stopLimitOffsetRow.setVisibility(c);
   }

   @Override
   public OrderTypeItem getOrderType()
   {
      return (OrderTypeItem) stopTypeSpinner.getSelectedItem();
   }

   @Override
   public void onOrderUpdated()
   {
      // One listener is shared by all four editors, so a new selection in any of them reports a
      // user edit.
      TwsSpinnerEditor.OnSelectionChangedListener listener = new TwsSpinnerEditor.OnSelectionChangedListener()
      {
         @Override
         public void onSelected(TwsSpinnerEditor editor, int position)
         {
            host.changedByUser(true);
         }
      };

      Integer sizeIncr = subscription.getOrderRules().getSizeIncrement();
      QuantityAdapter adapter = new QuantityAdapter(host.getActivity(), true, sizeIncr);
      quantityEditor = (TwsSpinnerEditor) findView(R.id.quantityEditor);
      quantityEditor.setAdapter(adapter);
      quantityEditor.setSelection(Double.toString(subscription.getChooserState().getLimitPrice()));
      quantityEditor.setOnItemSelectedListener(listener);

      PriceRule priceRule = getPriceFormat();

      // Each offset editor starts on the value saved in the chooser state for its own field.
      targetOffsetEditor = createOffsetEditor(R.id.targetOffsetEditor, priceRule, subscription.getChooserState().getQuantity());
      targetOffsetEditor.setOnItemSelectedListener(listener);
      alraFenTargetOffsetRow = findView(R.id.alrafen_target_offset_row);

      stopOffsetEditor = createOffsetEditor(R.id.stopOffsetEditor, priceRule, subscription.getChooserState().getStopPrice());
      stopOffsetEditor.setOnItemSelectedListener(listener);
      stopOffsetRow = findView(R.id.alrafen_stop_off_row_RENAME);

      stopLimitOffsetEditor = createOffsetEditor(R.id.stopLimitOffsetEditor, priceRule, subscription.getChooserState().getTrailingOffset());
      stopLimitOffsetEditor.setOnItemSelectedListener(listener);
      stopLimitOffsetRow = findView(R.id.alrafen_stop_limit_offset_row);

      stopTypeSpinner = (Spinner) findView(R.id.stopTypeSpinner);
      setupOrderTypeSpinner(stopTypeSpinner);
      stopTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
         {
            // A new order type can add or remove the stop-limit row, so the row is recomputed
            // before the edit is reported.
            updateStopLimitRow();
            host.changedByUser(true);
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent)
         {
         }
      });
      // Sets the stop-limit row once for the initial order type, before any spinner callback
      // arrives.
      updateStopLimitRow();
      // stopTypeRow is looked up last. onSubscriptionBound reads it, so a call there before this
      // line has finished finds no row.
      stopTypeRow = findView(R.id.alrafen_stop_type_row);
   }
}
