/*
 * Base controller for an edit field with a start view, an end view and an EditText, all supplied
 * by an EditFieldHost. setupListeners gives the start and end views repeating touch listeners and
 * replaces their accessibility click actions. It also hands the EditText to a FocusHandler, which
 * commits typed text and ends editing on focus loss. keyboardHideEnabled is shared by the
 * controller and FocusHandler: disableKeyboardHide skips hiding the keyboard for one focus loss,
 * and the handler turns it back on. Subclasses supply attachView.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import app.shared.ui.component.EnhancedEditText;
import app.shared.util.BaseUIUtil;

public abstract class EditFieldController extends BaseFieldController implements RepeatTouchListener.RepeatListener {
   public final EditFieldController.EditFieldHost host;
   /**
    * The start listener is built with false and the end listener with true; both report to this
    * controller as their RepeatListener.
    */
   public final RepeatTouchListener startTouchListener = new RepeatTouchListener(false, this);
   public final RepeatTouchListener endTouchListener = new RepeatTouchListener(true, this);
   /**
    * Read and reset by FocusHandler through the static accessors below.
    */
   public boolean keyboardHideEnabled = true;
   public final EditFieldController.FocusHandler focusHandler = new EditFieldController.FocusHandler();

   public EditFieldController(EditFieldController.EditFieldHost host) {
      super(host);
      this.host = host;
   }

   public abstract void attachView(Activity activity, View view);

   public void setupListeners() {
      View startView = this.host.getStartView();
      // Each host view is optional; a null view gets no listener.
      if(startView != null) {
         startView.setOnTouchListener(this.startTouchListener);
         // Accessibility clicks run these methods instead of the default click: start leaves edit
         // mode and end enters it.
         ViewCompat.replaceAccessibilityAction(startView, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, this::onStartClickAction);
      }

      View endView = this.host.getEndView();
      if(endView != null) {
         endView.setOnTouchListener(this.endTouchListener);
         ViewCompat.replaceAccessibilityAction(endView, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, this::onEndClickAction);
      }

      EditText editText = this.host.getEditText();
      if(editText != null) {
         // Focusing the field selects all its text, so typing replaces the current value.
         editText.setSelectAllOnFocus(true);
         BaseUIUtil.attachFocusHandler(editText, this.focusHandler, editText.getId(), this.host.getHintView());
         editText.setOnFocusChangeListener(this.focusHandler);
      }

   }

   /** A field (re)binds this controller: no repeat is running and the keyboard hides again on focus loss. */
   public void prepare() {
      this.startTouchListener.stop();
      this.endTouchListener.stop();
      this.keyboardHideEnabled = true;
   }

   /** Leaving edit mode stops a held +/- repeat. */
   public void onEditingChanged(boolean editing) {
      if(!editing) {
         this.startTouchListener.stop();
         this.endTouchListener.stop();
      }
   }

   /**
    * Takes effect for the next focus loss only, because onFocusChange sets the flag back to true.
    */
   public void disableKeyboardHide() {
      this.keyboardHideEnabled = false;
   }

   @Override
   public void onItemSelected(int progress) {}

   @Override
   public void showPicker(Activity activity, View view) {
      // Pending text is saved before the picker attaches. attachView runs only while no activity
      // is set, so repeated calls do not attach again.
      EditText editText = this.host.getEditText();
      if(editText != null) {
         EditFieldController.FocusHandler.commitText(this.focusHandler, editText);
      }

      if(this.getActivity() == null) {
         this.attachView(activity, view);
      }

   }

   @Override
   public void setEditMode(boolean editing) {
      EditText editText = this.host.getEditText();
      // Saves the EditText's text to the host before the editing state changes.
      EditFieldController.FocusHandler.commitText(this.focusHandler, editText);
      this.host.setEditing(editing);
   }

   @Override
   public void release() {
      super.release();
      // Stops any running repeat after the base class has released.
      this.startTouchListener.stop();
      this.endTouchListener.stop();
   }

   public final boolean onStartClickAction(View view, AccessibilityViewCommand.CommandArguments arguments) {
      this.setEditMode(false);
      return true;
   }

   public final boolean onEndClickAction(View view, AccessibilityViewCommand.CommandArguments arguments) {
      this.setEditMode(true);
      return true;
   }

   /**
    * Static accessors let the inner FocusHandler and its posted Runnable reach the controller's
    * host and flag.
    */
   public static EditFieldController.EditFieldHost getHost(EditFieldController controller) {
      return controller.host;
   }

   public static boolean isKeyboardHideEnabled(EditFieldController controller) {
      return controller.keyboardHideEnabled;
   }

   public static void setKeyboardHideEnabled(EditFieldController controller, boolean enabled) {
      controller.keyboardHideEnabled = enabled;
   }

   /**
    * Moves text between the EditText and the host: it restores the host text on focus gain, and on
    * focus loss it commits through updateValue and then calls finishEditing.
    */
   public class FocusHandler implements BaseUIUtil.OnEnterListener, View.OnFocusChangeListener {
      /**
       * Handler() binds to the looper of the thread that constructs the controller.
       */
      public final Handler handler = new Handler();

      public FocusHandler() {
      }

      public static void commitText(EditFieldController.FocusHandler focusHandler, EditText editText) {
         focusHandler.saveText(editText);
      }

      @Override
      public void onEnter(EditText editText) {
         // Passes the raw text to the host; any parsing happens in updateValue.
         EditFieldController.this.host.updateValue(editText.getText().toString());
      }

      public final void saveText(EditText editText) {
         EditFieldController.this.host.saveText(editText.getText().toString());
      }

      @Override
      public void onFocusChange(View view, boolean hasFocus) {
         EditText editText = (EditText)view;
         if(hasFocus) {
            // Loads the host's current text and then selects all of it, so the next keystroke
            // replaces it.
            EditFieldController.this.host.restoreText(EditFieldController.this.host.getCurrentText());
            editText.selectAll();
         } else {
            if(EditFieldController.isKeyboardHideEnabled(EditFieldController.this)) {
               // Posting defers the check until focus has moved. The keyboard stays up when the
               // view that took focus is an EnhancedEditText, and also when the host has no
               // activity.
               this.handler.post(new Runnable() {
                  @Override
                  public void run() {
                     Activity activity = EditFieldController.this.host.context();
                     if(activity != null && !(activity.getCurrentFocus() instanceof EnhancedEditText)) {
                        BaseUIUtil.hideKeyboardFromBinder(EditFieldController.this.host.getContainer().getContext(), editText.getWindowToken());
                     }

                  }
               });
            }

            // The flag is restored on every focus loss, so one disableKeyboardHide call covers
            // only this loss.
            EditFieldController.setKeyboardHideEnabled(EditFieldController.this, true);
            // The value is committed before finishEditing, so the host finishes with the new text
            // applied.
            this.onEnter(editText);
            EditFieldController.this.host.finishEditing();
         }

      }

      /**
       * Delegates to the no-argument constructor.
       */
      public FocusHandler(OrderEntryBase2 marker) {
         this();
      }
   }

   /**
    * Host contract for this controller: it supplies the field's views and the text it keeps, and
    * it receives committed values and changes to the editing state.
    */
   public interface EditFieldHost extends BaseFieldController.DropDownListener {
      void updateValue(String text);

      View getStartView();

      View getEndView();

      View getHintView();

      EditText getEditText();

      void setEditing(boolean editing);

      void finishEditing();

      void saveText(String text);

      void restoreText(String text);

      String getCurrentText();
   }
}
