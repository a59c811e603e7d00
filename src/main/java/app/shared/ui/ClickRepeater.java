package app.shared.ui;

import android.view.View;

/**
 * Повторяет клик по view, пока палец удерживается на ней.
 */
public class ClickRepeater extends RepeatTouchListener {

   @Override
   public void onRepeat(final View view){

      // Each repeat fires the view's normal click handling.
      view.performClick();

   }

}
