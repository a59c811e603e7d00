/*
 * Order-entry row that pairs a text editor with optional increment and decrement buttons and
 * forwards edits to its BaseOrderEditor host. The constructor finds the buttons by the builder's
 * ids and makes a RepeatTouchListener for each one found; getHost then attaches the touch,
 * accessibility and focus listeners. Typed text reaches the host through EditorTextWatcher only
 * while the watcher is enabled. commitValue turns the watcher off, applies the host value to the
 * view, and turns it back on. setEditMode steps the host value and reports the step to the
 * controller, which setController must supply beforehand.
 */
package editors;

import app.orders.editors.BaseOrderEditor;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import dialog2.OrderEditorState;
import sab.gt.app.R;
import app.compat.AndroidResources;
import app.shared.activity.orders.OrderEntryView;
import app.shared.activity.orders.RepeatTouchListener;
import app.shared.activity.orders.OrderViewBuilder;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;
import app.shared.ui.SimpleTextWatcher;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;

public class CommandSink extends OrderEntryView implements RepeatTouchListener.RepeatListener {

   public final Oe2EditorType editorType;

   /**
    * Null until setController is called. isSelected returns it, and setEditMode,
    * onEditorTextFocusChanged and updateVisibility (when a label exists) dereference it without
    * checks.
    */
   public       OrderEditorState controller;

   public final Drawable     activeBackground, invalidBackground;

   public final View                   plusMinusContainer;
   public final View                   editorContainer;

   public final View                   decrementView;
   public final View                   incrementView;
   public final RepeatTouchListener    decrementHandler;
   public final RepeatTouchListener    incrementHandler;
   public final EditorTextWatcher      watcher;

   public CommandSink(Oe2EditorType cls,
               BaseOrderEditor host,
               OrderViewBuilder builder) {
      super(host, builder);

      editorType = cls;

      View            view = refresh();
      // An id that CoreUtils.isZeroOrMaxInt flags leaves that button null. Here the builder's root
      // id locates the decrement button and its focus id locates the increment button.
      final boolean hasDec = !CoreUtils.isZeroOrMaxInt(builder.getRootId());
      decrementView = hasDec ? view.findViewById(builder.getRootId()) : null;
      final boolean hasInc = !CoreUtils.isZeroOrMaxInt(builder.getFocusId());
      incrementView = hasInc ? view.findViewById(builder.getFocusId()) : null;

      // Each handler exists exactly when its view was found; the first argument is true for the
      // increment handler and false for the decrement one.
      incrementHandler = incrementView != null
                         ? new RepeatTouchListener(true, this)
                         : null;
      decrementHandler = decrementView != null
                         ? new RepeatTouchListener(false, this)
                         : null;

      // There is no watcher when the row has no edit view, so every enable or disable path checks
      // for null.
      watcher = getEditView() != null
                ? new EditorTextWatcher(host)
                : null;
      activeBackground = AppCompatResources.getDrawable(builder.getActivity(), R.drawable.impact_order_edit_row_background);
      invalidBackground = new ColorDrawable(AndroidResources.getColor(R.color.order_entry_invalid_row_background));


      plusMinusContainer = view.findViewById(R.id.impact_plus_minus_container);
      editorContainer = view.findViewById(R.id.impact_editor_component_container);

      // When the focus view gains focus, getSelectedValue runs, which does nothing in this class.
      View focusView = getFocusView();
      if (focusView != null) {
         focusView.setOnFocusChangeListener((v, hasFocus) -> onEditorFocusChanged(v, hasFocus));
      }
   }

   /**
    * Requires both buttons, since both are dereferenced unchecked. The announcement names the old
    * mode and then the new one; for example, cashMode true gives quantity mode as previous and
    * cash mode as new.
    */
   public void setCashMode(boolean cashMode) {
      decrementView.setContentDescription(AndroidResources.getString(cashMode ? R.string.DECREMENT_AMOUNT : R.string.DECREMENT_QUANTITY));
      incrementView.setContentDescription(AndroidResources.getString(cashMode ? R.string.INCREMENT_AMOUNT : R.string.INCREMENT_QUANTITY));
      String previousMode = AndroidResources.getString(cashMode ? R.string.ACCESSIBILITY_QUANTITY_MODE : R.string.ACCESSIBILITY_CASH_MODE);
      String newMode = AndroidResources.getString(!cashMode ? R.string.ACCESSIBILITY_QUANTITY_MODE : R.string.ACCESSIBILITY_CASH_MODE);
      editorContainer.announceForAccessibility(AndroidResources.getFormattedString(R.string.ACCESSIBILITY_QUANTITY_CASH_MODE_CHANGED, previousMode, newMode));
   }

   public void getDefaultEntryData() {
      if (watcher != null) {
         watcher.enable();
      }
   }

   public EditorTextWatcher getWatcher() {
      return watcher;
   }

   public Oe2EditorType getEditorType() {
      return editorType;
   }

   /**
    * Always false here, so in updateVisibility the plus-minus container's visibility depends only
    * on open.
    */
   public boolean getFormattedValue() {
      return false;
   }

   public void getSelectedValue() {
   }

   /**
    * An accessibility click delegates to the matching handler's postFire instead of a touch
    * sequence; returning true reports the action as handled.
    */
   public final boolean onIncrementAction(View host, AccessibilityViewCommand.CommandArguments args) {
      incrementHandler.postFire();
      return true;
   }

   public final boolean onDecrementAction(View host, AccessibilityViewCommand.CommandArguments args) {
      decrementHandler.postFire();
      return true;
   }

   /**
    * The host's selected value is committed both when focus is gained and when it is lost. On
    * gain, the text is also fully selected and the controller is told which editor is focused.
    */
   public final void onEditorTextFocusChanged(EditText editor, View v, boolean hasFocus) {
      if (hasFocus) {
         commitValue(getHostView().getSelectedValue());
         editor.selectAll();
         isSelected().onEditorFocused(getEditorType());
      } else {
         commitValue(getHostView().getSelectedValue());
      }
   }

   public final void onEditorFocusChanged(View v, boolean hasFocus) {
      if (hasFocus) {
         getSelectedValue();
      }
   }

   public OrderEditorState isSelected() {
      return controller;
   }

   public void setController(OrderEditorState controller) {
      this.controller = controller;
   }

   @Override
   public BaseOrderEditor getHostView() {
      return (BaseOrderEditor) super.getHostView();
   }

   public void commitValue(Object selectedValue) {
      // The watcher is turned off first, so any text change made during applyToView is not parsed
      // back into the host; getDefaultEntryData turns it on again afterwards.
      onRefresh();
      getHostView().applyToView(selectedValue);
      getDefaultEntryData();
   }

   public void setSelectedState(boolean selected) {
      refresh().setSelected(selected);
      getButtonView().setSelectedState(selected);
   }

   public void onRefresh() {
      if (watcher != null) {
         watcher.disable();
      }
   }

   /**
    * Writes the same text to the editor and to the label view, each only if present. If the
    * watcher is enabled, the editor change is parsed back into the host.
    */
   public void setDisplayText(String text) {
      EditText editor = (EditText) getEditView();
      if (editor != null) editor.setText(text);

      TextView listener = getListener();
      if (listener != null) listener.setText(text);
   }

   @Override
   public void setEditMode(boolean add) {
      // Steps the host value in the direction given by add, then tells the controller which editor
      // was stepped.
      getHostView().applyIncrement(add);
      isSelected().onEditorStepped(getEditorType());
   }

   @Override
   public LabelWrapper wrapLabel(TextView tv) {
      return new LabelColorHolder(tv);
   }

   /**
    * Resolves the label colours once per label: a fixed negative colour and a state-based colour
    * list for the normal label.
    */
   public class LabelColorHolder extends LabelWrapper {
      public final ColorStateList negativeColor, labelColor;

      public LabelColorHolder(TextView tv) {
         super(tv);
         negativeColor = ColorStateList.valueOf(ContextCompat.getColor(tv.getContext(), R.color.impact_negative_100));
         labelColor = AppCompatResources.getColorStateList(tv.getContext(), R.color.oe2_param_label_color);
      }

      @Override
      public void applyTextColor(TextView tv, boolean redDark) {
         tv.setTextColor(redDark ? negativeColor : labelColor);
      }
   }


   /**
    * The null checks cover rows built without one or both buttons.
    */
   @Override
   public void stopRepeat() {
      if (decrementHandler != null) {
         decrementHandler.stop();
      }
      if (incrementHandler != null) {
         incrementHandler.stop();
      }
   }

   /**
    * After the base setup, the accessibility click on each button is replaced, so a screen
    * reader's activation goes through onIncrementAction or onDecrementAction rather than the touch
    * listener. The editor never opens the soft keyboard on focus, selects all text when focused,
    * and its focus listener replaces any earlier one.
    */
   @Override
   public void getHost() {
      super.getHost();

      if (incrementView != null) {
         incrementView.setOnTouchListener(incrementHandler);
         ViewCompat.replaceAccessibilityAction(incrementView,
               AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, this::onIncrementAction);
      }

      if (decrementView != null) {
         decrementView.setOnTouchListener(decrementHandler);
         ViewCompat.replaceAccessibilityAction(decrementView,
               AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, this::onDecrementAction);
      }

      if (getEditView() instanceof EditText) {
         EditText editor = (EditText) getEditView();
         editor.setShowSoftInputOnFocus(false);
         editor.setSelectAllOnFocus(true);
         editor.setOnFocusChangeListener((v, hasFocus) -> onEditorTextFocusChanged(editor, v, hasFocus));
         editor.addTextChangedListener(getWatcher());
      }
   }

   /**
    * An open state hides the buttons, the info field and the editor container, and hides the
    * plus-minus container whenever getFormattedValue is true. When open, the label stays enabled
    * only if the controller reports labels as always enabled.
    */
   @Override
   public void updateVisibility(boolean open, boolean b) {
      super.updateVisibility(open, b);

      if (incrementView != null) BaseUIUtil.setVisibleOrGone(incrementView, !open);
      if (decrementView != null) BaseUIUtil.setVisibleOrGone(decrementView, !open);

      View focusView = getInfoViewField();
      if (focusView != null) BaseUIUtil.setVisibleOrGone(focusView, !open);

      if (plusMinusContainer != null) BaseUIUtil.setVisibleOrGone(plusMinusContainer, !open && !getFormattedValue());
      if (editorContainer != null) BaseUIUtil.setVisibleOrGone(editorContainer, !open);

      TextView listener = getListener();
      if (listener != null) {
         listener.setEnabled(isSelected().isLabelAlwaysEnabled() || !open);
      }
   }

   /**
    * contained selects the active row drawable; otherwise the row gets the invalid-row colour.
    */
   @Override
   public void setRootBackground(boolean contained, View lyt) {
      lyt.setBackground(contained ? activeBackground : invalidBackground);
   }

   /**
    * Starts disabled, so text set before the first enable is ignored. While enabled, each change
    * is parsed by the host and applied back through setValueAndRefresh.
    */
   public static class EditorTextWatcher extends SimpleTextWatcher {
      public boolean watching  = false;
      public BaseOrderEditor model;

      public EditorTextWatcher(BaseOrderEditor editor) {
         model = editor;
      }

      public void enable() {
         this.watching = true;
      }

      public void disable() {
         this.watching = false;
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         if (watching) {
            Object sourceValue = model.parseValue(s.toString());
            model.setValueAndRefresh(sourceValue);
         }
      }
   }
}
