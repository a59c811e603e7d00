/*
 * A bottom sheet that explains mid-price orders. For new orders where the cache manager allows
 * price cap presets, it also lets the user edit a price cap made of a primary choice, a numeric
 * offset and an offset type. The preset comes from the order edit fragment's subscription. The
 * three editors' selections are turned into an OrderFieldPair, which is either applied or saved
 * back through that subscription. Edited values and whether the discard confirmation was open
 * survive recreation through the saved-state bundle, which onCreateView and onCreateDialog read
 * back.
 */
package trading.activity.orders;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import control.Control;
import control.SecurityEventType;

import text.CoreUtils;

import java.util.List;

import app.activity.base.SharedBaseFragment;
import sab.gt.app.R;
import app.shared.activity.orders.OrderFieldPair;
import app.shared.activity.orders.PriceCapPreset;
import shared.app.BaseClient;
import app.shared.ui.component.LinkTextView;
import app.shared.ui.editor.DecimalRangeEditorAdapter;
import app.shared.ui.editor.DoubleRangeAdapter;
import app.shared.ui.editor.TwsSpinnerEditor;
import sab.gt.shared.ui.tooltip.Tooltip;
import sab.gt.shared.ui.tooltip.TooltipFactory;
import sab.gt.shared.ui.tooltip.TooltipType;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;
import app.shared.util.ThemeUtils;

import utils.LabelValue;
import utils.MessageUtils;
import api.LinkType;
import app.compat.AndroidResources;

public class MidPriceHelpBottomSheet extends AppCompatDialogFragment {
   private static final String NONE = "NONE";
   /**
    * Confirmation built by discardDialog. It is kept so that its visibility can be saved and it
    * can be closed in onDestroy.
    */
   private AlertDialog m_alert;
   private View m_applyBtn;
   private BottomSheetBehavior<FrameLayout> m_behavior;
   private View m_content;
   /**
    * Values restored from saved state; null means the editor falls back to the preset's own
    * default when it is set up.
    */
   private String m_defaultOffsetType;
   private String m_defaultPriceCap;
   private Double m_defaultOffset;
   /**
    * True when the fragment reports delayed data; then Apply is drawn at half opacity and shows a
    * tooltip instead of applying.
    */
   private boolean m_delayedData;
   private LinkTextView m_helpText;
   private TwsSpinnerEditor m_offsetEditor;
   private Spinner m_offsetTypeSpinner;
   private ImageView m_orderExampleImage;
   private SecurityEventType m_orderSide;
   private View m_presetsContainer;
   private FrameLayout m_presetsContainerOuter;
   /**
    * Preset taken from the subscription; while it is null the preset controls are hidden and no
    * editor is filled.
    */
   private PriceCapPreset m_priceCapPreset;
   private Spinner m_priceCapSpinner;
   private TextView m_priceCapText;
   private Button m_skipBtn;

   public MidPriceHelpBottomSheet() {
      this.m_defaultPriceCap = null;
      this.m_defaultOffset = null;
      this.m_defaultOffsetType = null;
   }

   /**
    * Writes the edits into the preset and hands them to the subscription with setOrderSource,
    * where savePriceCapPreset uses setOrderAndReload. Does nothing unless all three editors and
    * the preset exist.
    */
   private void applyPriceCapValue() {
      if(this.isPresetEnabled()) {
         OrderFieldPair priceCapData = this.createPriceCapData();
         this.m_priceCapPreset.setPriceCap(priceCapData);
         OrderEditFragment fragment = this.orderEditFragment();
         if(fragment != null) {
            fragment.markPriceCapAsChangedByUser();
            fragment.getSubscription().setOrderSource(priceCapData);
         }
      }

   }

   /**
    * Converts the spinner labels back to values through the preset; a cleared offset stays null
    * rather than becoming 0.
    */
   private OrderFieldPair createPriceCapData() {
      String priceCap = this.m_priceCapPreset.formatWithPrimary((String)this.m_priceCapSpinner.getSelectedItem());
      Double selection = (Double)this.m_offsetEditor.getSelection();
      String offset;
      if(selection != null) {
         offset = selection.toString();
      } else {
         offset = null;
      }

      String offsetType = this.m_priceCapPreset.formatWithModifier((String)this.m_offsetTypeSpinner.getSelectedItem());
      return new OrderFieldPair(priceCap, offset, offsetType);
   }

   private boolean dialogIsShown() {
      AlertDialog alert = this.m_alert;
      return alert != null && alert.isShowing();
   }

   /**
    * Runs when the sheet is cancelled. If preset editing is active and the current selections
    * differ, by OrderFieldPair.equals, from the preset's stored price cap, a Yes/No confirmation
    * is shown. Otherwise the sheet closes at once, even after state has been saved.
    */
   private void discardDialog() {
      if(this.isPresetEnabled() && !this.createPriceCapData().equals(this.m_priceCapPreset.getPriceCap())) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
         builder.setMessage(R.string.ARE_YOU_SURE_TO_DISCARD_CHANGES).setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
               MidPriceHelpBottomSheet.this.dismiss();
            }
         }).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
               // Answering No or cancelling brings a hidden
               // sheet back into view instead of leaving it off screen.
               if(MidPriceHelpBottomSheet.this.m_behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                  MidPriceHelpBottomSheet.this.m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
               }

            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
               if(MidPriceHelpBottomSheet.this.m_behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                  MidPriceHelpBottomSheet.this.m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
               }

            }
         });
         this.m_alert = builder.create();
         this.m_alert.show();
      } else {
         this.dismissAllowingStateLoss();
      }

   }

   /**
    * Falls back to the preset's modifier when no saved value exists. The selected index is the
    * last entry whose value equals priceCap, else the last entry valued NONE, else 0. For example,
    * with values A, NONE, B and priceCap C, index 1 is chosen.
    */
   private void initPriceCapEditor(Spinner spinner, PriceCapPreset preset, String priceCap) {
      if(spinner != null && preset != null) {
         if(priceCap == null) {
            priceCap = preset.getModifier();
         }

         List values = preset.getPrimaryList();
         String[] labels = new String[values.size()];
         int selectedIndex = -1;
         int noneIndex = 0;

         int index;
         for(index = 0; index < values.size(); ++index) {
            LabelValue labelValue = (LabelValue)values.get(index);
            labels[index] = labelValue.getLabel();
            if(CoreUtils.stringsEqual(priceCap, labelValue.getValue())) {
               selectedIndex = index;
            }

            if("NONE".equals(labelValue.getValue())) {
               noneIndex = index;
            }
         }

         ArrayAdapter adapter = new ArrayAdapter(this.getActivity(), R.layout.support_simple_spinner_dropdown_item, labels);
         spinner.setAdapter(adapter);
         if(selectedIndex > -1) {
            index = selectedIndex;
         } else {
            index = noneIndex;
         }

         spinner.setSelection(index);
      }

   }

   /**
    * Uses the saved offset if there is one. Otherwise it parses the preset's value and falls back
    * to 0.0, with a logged error, when that value is not numeric.
    */
   private void initPriceOffsetEditor(TwsSpinnerEditor<DoubleRangeAdapter> editor, PriceCapPreset preset, Double offset) {
      if(editor != null && preset != null) {
         double value;
         if(offset == null) {
            try {
               value = Double.parseDouble(preset.getValue());
            } catch (NumberFormatException e) {
               MessageUtils.logError("Could not parse default price cap offset from presets. Offset value=" + preset.getValue());
               value = 0.0D;
            }
         } else {
            value = offset.doubleValue();
         }

         // The cast truncates to 10737418, so the adapter spans -10737418 to 10737417 in steps of
         // 0.01 with two decimals.
         int limit = (int)1.073741823E7D;
         DecimalRangeEditorAdapter adapter = new DecimalRangeEditorAdapter(this.getActivity(), -limit, limit - 1, 0.01D, 2);
         editor.setAdapter(adapter);
         editor.setSelection(Double.toString(value));
      }

   }

   /**
    * Defaults to the preset's extra value; unlike the price cap spinner, an unmatched value
    * selects index 0.
    */
   private void initPriceOffsetTypeEditor(Spinner spinner, PriceCapPreset preset, String offsetType) {
      if(spinner != null && preset != null) {
         if(offsetType == null) {
            offsetType = preset.getExtraValue();
         }

         List values = preset.getModifierList();
         String[] labels = new String[values.size()];
         int selectedIndex = 0;

         for(int index = 0; index < values.size(); ++index) {
            LabelValue labelValue = (LabelValue)values.get(index);
            labels[index] = labelValue.getLabel();
            if(CoreUtils.stringsEqual(offsetType, labelValue.getValue())) {
               selectedIndex = index;
            }
         }

         ArrayAdapter adapter = new ArrayAdapter(this.getActivity(), R.layout.support_simple_spinner_dropdown_item, labels);
         spinner.setAdapter(adapter);
         spinner.setSelection(selectedIndex);
      }

   }

   /**
    * Save and Apply both write the edits into the preset and close the sheet, but only Apply is
    * blocked while data is delayed.
    */
   private void initSavePresetButtons() {
      this.m_content.findViewById(R.id.applySaveButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            MidPriceHelpBottomSheet.this.savePriceCapPreset();
            MidPriceHelpBottomSheet.this.dismiss();
         }
      });
      this.m_applyBtn = this.m_content.findViewById(R.id.applyButton);
      this.m_applyBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if(MidPriceHelpBottomSheet.this.m_delayedData) {
               // The tooltip is anchored on the outer presets container, and nothing is applied or
               // dismissed.
               Tooltip.show(MidPriceHelpBottomSheet.this.m_presetsContainerOuter, TooltipFactory.getInstance().createTooltip(MidPriceHelpBottomSheet.this.getContext(), TooltipType.PRESET_ERROR_HELP, android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL), view);
            } else {
               MidPriceHelpBottomSheet.this.applyPriceCapValue();
               MidPriceHelpBottomSheet.this.dismiss();
            }
         }
      });
   }

   /**
    * True only after onCreateView has built the preset editors and a preset exists; every write
    * path and the state saving check this first.
    */
   private boolean isPresetEnabled() {
      boolean enabled;
      if(this.m_priceCapSpinner != null && this.m_offsetEditor != null && this.m_offsetTypeSpinner != null && this.m_priceCapPreset != null) {
         enabled = true;
      } else {
         enabled = false;
      }

      return enabled;
   }

   /**
    * Returns null unless the host activity is an OrderEditActivity.
    */
   private OrderEditFragment orderEditFragment() {
      Object fragment = null;
      FragmentActivity activity = this.getActivity();
      if(activity instanceof OrderEditActivity) {
         fragment = ((OrderEditActivity)activity).fragment();
      }

      return (OrderEditFragment)fragment;
   }

   /**
    * Called at the start of onCreateView, before the editors exist. The setPresetFromSubscription
    * call here therefore only loads the preset and the delayed flag, because the init methods
    * return early on null views.
    */
   private void restoreData(Bundle bundle) {
      this.setPresetFromSubscription();
      if(bundle != null) {
         this.m_defaultPriceCap = bundle.getString("sab.gt.activity.order.midprice.price.cap");
         // Double.MAX_VALUE marks a missing offset
         double offset = bundle.getDouble("sab.gt.activity.order.midprice.offset", Double.MAX_VALUE);
         if(offset != Double.MAX_VALUE) {
            this.m_defaultOffset = Double.valueOf(offset);
         } else {
            this.m_defaultOffset = null;
         }

         this.m_defaultOffsetType = bundle.getString("sab.gt.activity.order.midprice.offset.type");
      } else {
         this.m_defaultPriceCap = null;
         this.m_defaultOffset = null;
         this.m_defaultOffsetType = null;
      }

   }

   private void savePriceCapPreset() {
      if(this.isPresetEnabled()) {
         OrderFieldPair priceCapData = this.createPriceCapData();
         this.m_priceCapPreset.setPriceCap(priceCapData);
         OrderEditFragment fragment = this.orderEditFragment();
         if(fragment != null) {
            fragment.markPriceCapAsChangedByUser();
            fragment.getSubscription().setOrderAndReload(priceCapData);
         }
      }

   }

   /**
    * Takes the subscription's preset but keeps the previous one if it returns null. It then shows
    * the presets container only when a preset exists and reinitialises all three editors from the
    * saved defaults.
    */
   private void setPresetFromSubscription() {
      OrderEditFragment fragment = this.orderEditFragment();
      if(fragment != null) {
         PriceCapPreset preset = fragment.getSubscription().getOrderSubmission();
         if(preset != null) {
            this.m_priceCapPreset = preset;
         }

         this.m_delayedData = fragment.isDataDelayed();
      }

      if(this.m_presetsContainer != null) {
         BaseUIUtil.setVisibleOrGone(this.m_presetsContainer, this.m_priceCapPreset != null);
      }

      this.initPriceCapEditor(this.m_priceCapSpinner, this.m_priceCapPreset, this.m_defaultPriceCap);
      this.initPriceOffsetTypeEditor(this.m_offsetTypeSpinner, this.m_priceCapPreset, this.m_defaultOffsetType);
      this.initPriceOffsetEditor(this.m_offsetEditor, this.m_priceCapPreset, this.m_defaultOffset);
      if(this.m_applyBtn != null && this.m_delayedData) {
         // Half opacity only marks Apply as unavailable; the click handler separately checks
         // m_delayedData.
         this.m_applyBtn.setAlpha(0.5F);
      }

   }

   /**
    * Back and the skip button only change the sheet's behaviour state rather than dismissing, so
    * they bypass the discard confirmation.
    */
   private void skipPriceCapSetting() {
      this.m_behavior.setState(5);
   }

   @Override
   public Dialog onCreateDialog(Bundle bundle) {
      // Cancellation, including a touch outside the sheet, goes through discardDialog so it can
      // ask before edits are lost; Back goes to skipPriceCapSetting instead.
      BottomSheetDialog dialog = new BottomSheetDialog(this.getContext(), this.getTheme()) {
         @Override
         public void cancel() {
            MidPriceHelpBottomSheet.this.discardDialog();
         }

         @Override
         public void onBackPressed() {
            MidPriceHelpBottomSheet.this.skipPriceCapSetting();
         }
      };
      final boolean alertWasShown;
      // Written by onSaveInstanceState when the discard confirmation was open as state was saved.
      if(bundle != null && bundle.getBoolean("sab.gt.activity.order.midprice.show_dialog")) {
         alertWasShown = true;
      } else {
         alertWasShown = false;
      }

      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
         @Override
         public void onShow(DialogInterface dialogInterface) {
            FrameLayout bottomSheet = (FrameLayout)((BottomSheetDialog)dialogInterface).findViewById(R.id.design_bottom_sheet);
            if(bottomSheet != null) {
               // The behaviour can only be taken from the sheet view once the dialog is shown.
               MidPriceHelpBottomSheet.this.m_behavior = BottomSheetBehavior.from(bottomSheet);
               // Peek height is five sixths of the screen, computed in integers: for example, 1800
               // px gives 1500.
               MidPriceHelpBottomSheet.this.m_behavior.setPeekHeight(BaseUIUtil.getScreenHeight(MidPriceHelpBottomSheet.this.getContext()) * 5 / 6);
               // If the confirmation was open before recreation but is not showing now, the sheet
               // is put into the same state the skip path uses.
               if(alertWasShown && !MidPriceHelpBottomSheet.this.dialogIsShown()) {
                  MidPriceHelpBottomSheet.this.m_behavior.setState(5);
               }
            }

         }
      });
      return dialog;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
      // Runs before inflation because the presets visibility check below depends on
      // m_priceCapPreset.
      this.restoreData(bundle);
      this.m_content = inflater.inflate(R.layout.mid_price_help, (ViewGroup)null);
      boolean showPresets = true;
      Bundle arguments = this.getArguments();
      boolean isNewOrder = false;
      if(arguments != null) {
         // getChar yields the null character when the key is absent.
         char orderSideCode = arguments.getChar("sab.gt.act.contractdetails.orderSide");
         this.m_orderSide = SecurityEventType.fromCode(orderSideCode);
         isNewOrder = arguments.getBoolean("sab.gt.activity.order.midprice.is.new.order", false);
      }

      this.m_helpText = (LinkTextView)this.m_content.findViewById(R.id.help_text);
      Spanned helpText = Html.fromHtml(AndroidResources.getString(R.string.ZERO_SPREAD_HELP_TEXT_WITH_NO_LINK));
      this.m_helpText.stripUnderLines();
      Spanned linkText = BaseUIUtil.htmlToSpanned(AndroidResources.getString(R.string.ZERO_SPREAD_HELP_LINK));
      this.m_helpText.setText(TextUtils.concat(new CharSequence[]{helpText, " ", linkText}), TextView.BufferType.SPANNABLE);
      // Tapping the link asks the subscription for the mid-price help link and passes the returned
      // URL to the client's loginWithUser.
      this.m_helpText.linkClickCallback(() -> {
         SharedBaseFragment fragment = (SharedBaseFragment)MidPriceHelpBottomSheet.this.orderEditFragment();
         if(fragment != null) {
            ((OrderEditSubscription)fragment.getSubscription()).requestLink(LinkType.midPriceMore, LinksUtils.getHelpUrl(), new LinksUtils.ResultCallback() {
               @Override
               public void onResult(Object url) {
                  BaseClient.getInstance().loginWithUser((String)url);
               }
            });
         }

      }, true);
      this.m_orderExampleImage = (ImageView)this.m_content.findViewById(R.id.order_example_image);
      ImageView exampleImage = this.m_orderExampleImage;
      int textRes;
      int imageRes;
      if(ThemeUtils.isDarkMode(this.getContext())) {
         imageRes = R.drawable.midprice_help_dark;
      } else {
         imageRes = R.drawable.midprice_help_light;
      }

      exampleImage.setImageResource(imageRes);
      this.m_presetsContainer = this.m_content.findViewById(R.id.mid_price_preset_container);
      this.m_presetsContainerOuter = (FrameLayout)this.m_content.findViewById(R.id.mid_price_preset_container_outer);
      // When this condition fails the editors stay null. isPresetEnabled is then false, so save,
      // apply, discard and state saving all skip the preset.
      if(Control.getInstance().getCacheManager().priceCapPresetsAllowed() && isNewOrder) {
         // When presets are allowed but there is no preset yet, the container is hidden. The
         // editors are still wired up so that setPresetFromSubscription can fill them.
         if(this.m_priceCapPreset == null) {
            showPresets = false;
         }

         BaseUIUtil.setVisibleOrGone(this.m_presetsContainer, showPresets);
         this.m_priceCapText = (TextView)this.m_content.findViewById(R.id.price_cap_text);
         // Buy and sell get differently worded text, and the offset label below follows the same
         // side.
         if(this.m_orderSide.isBuy()) {
            textRes = R.string.SET_THE_PRICE_CAP_TEXT_BUY_2;
         } else {
            textRes = R.string.SET_THE_PRICE_CAP_TEXT_SELL_2;
         }

         this.m_priceCapText.setText(textRes);
         this.m_priceCapSpinner = (Spinner)this.m_content.findViewById(R.id.priceCapSpinner);
         this.initPriceCapEditor(this.m_priceCapSpinner, this.m_priceCapPreset, this.m_defaultPriceCap);
         this.m_priceCapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               if(MidPriceHelpBottomSheet.this.m_priceCapPreset != null) {
                  String item = (String)MidPriceHelpBottomSheet.this.m_priceCapSpinner.getAdapter().getItem(position);
                  // Choosing the entry whose value is NONE disables the offset and offset type
                  // editors and clears any text selection in the offset field.
                  boolean isNone = CoreUtils.stringsEqual(MidPriceHelpBottomSheet.this.m_priceCapPreset.formatWithPrimary(item), "NONE");
                  MidPriceHelpBottomSheet.this.m_offsetEditor.setEnabled(!isNone);
                  MidPriceHelpBottomSheet.this.m_offsetTypeSpinner.setEnabled(!isNone);
                  if(!MidPriceHelpBottomSheet.this.m_offsetEditor.isEnabled()) {
                     Selection.removeSelection(MidPriceHelpBottomSheet.this.m_offsetEditor.getText());
                  }
               }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
         });
         TextView offsetText = (TextView)this.m_content.findViewById(R.id.offset_text);
         if(this.m_orderSide.isBuy()) {
            textRes = R.string.OFFSET_PLUS;
         } else {
            textRes = R.string.OFFSET_MINUS;
         }

         offsetText.setText(textRes);
         this.m_offsetEditor = (TwsSpinnerEditor)this.m_content.findViewById(R.id.priceCapOffsetEditor);
         this.initPriceOffsetEditor(this.m_offsetEditor, this.m_priceCapPreset, this.m_defaultOffset);
         this.m_offsetTypeSpinner = (Spinner)this.m_content.findViewById(R.id.priceCapOffsetTypeSpinner);
         this.initPriceOffsetTypeEditor(this.m_offsetTypeSpinner, this.m_priceCapPreset, this.m_defaultOffsetType);
         this.initSavePresetButtons();
         this.m_skipBtn = (Button)this.m_content.findViewById(R.id.skip_btn);
         this.m_skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               MidPriceHelpBottomSheet.this.skipPriceCapSetting();
            }
         });
         // Runs after the editors exist and the defaults are restored, so it repeats their setup
         // with the latest preset and dims Apply when data is delayed.
         this.setPresetFromSubscription();
      } else {
         this.m_presetsContainer.setVisibility(View.GONE);
      }

      return this.m_content;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Closes an open confirmation so that it is not left showing after the sheet is destroyed.
      if(this.dialogIsShown()) {
         this.m_alert.dismiss();
      }

   }

   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      // Stores values rather than labels, using the same conversions as createPriceCapData. A null
      // offset is omitted, which restoreData reads back as null through the MAX_VALUE sentinel.
      if(this.isPresetEnabled()) {
         String value = this.m_priceCapPreset.formatWithPrimary((String)this.m_priceCapSpinner.getSelectedItem());
         bundle.putString("sab.gt.activity.order.midprice.price.cap", value);
         Double offset = (Double)this.m_offsetEditor.getSelection();
         if(offset != null) {
            bundle.putDouble("sab.gt.activity.order.midprice.offset", offset.doubleValue());
         }
         value = this.m_priceCapPreset.formatWithModifier((String)this.m_offsetTypeSpinner.getSelectedItem());
         bundle.putString("sab.gt.activity.order.midprice.offset.type", value);
      }

      // Always written, so onCreateDialog can tell whether the confirmation was open.
      bundle.putBoolean("sab.gt.activity.order.midprice.show_dialog", this.dialogIsShown());
   }
}
