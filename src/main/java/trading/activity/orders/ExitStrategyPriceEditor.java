/*
 * A price editor built on the shared spinner editor. Its selection is read back as a Double, and
 * its free-typed text goes to an optional ResultCallback. After the base post-init it right-aligns
 * the inner text field and strips its padding.
 */
package trading.activity.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import app.shared.ui.editor.PriceSpinnerAdapter;
import app.shared.ui.editor.TwsSpinnerEditor;
import app.shared.util.ResultCallback;

public class ExitStrategyPriceEditor extends TwsSpinnerEditor<PriceSpinnerAdapter> {
   public ResultCallback textListener;

   public ExitStrategyPriceEditor(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public Double getSelection() {
      return (Double)super.getSelection();
   }

   public void setTextListener(ResultCallback listener) {
      this.textListener = listener;
   }

   @Override
   public void clearFocus() {
      this.editText.clearFocus();
      super.clearFocus();
   }

   @Override
   public void onArbitraryText(CharSequence text) {
      // Reads the field once; with no listener registered, typed text is ignored.
      ResultCallback listener = this.textListener;
      if (listener != null) {
         listener.onResult(text);
      }

   }

   @Override
   public void onPostInit(Context context, AttributeSet attrs, int defStyle, View view, ListView listView) {
      super.onPostInit(context, attrs, defStyle, view, listView);
      this.editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
      this.editText.setPadding(0, 0, 0, 0);
   }
}
