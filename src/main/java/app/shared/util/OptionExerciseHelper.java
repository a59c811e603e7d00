package app.shared.util;

import android.app.Activity;
import android.view.View;

import app.config.AppServices;
import control.Control;
import control.OrderTicket;
import text.CoreUtils;
import utils.MessageUtils;

/**
 * This util class contains functions to handle opening the option exercise screen, among
 * other things.
 */
public abstract class OptionExerciseHelper
{

  /**
   * Opens the option exercise screen.
   * 
   * @param record
   *          the option exercise record
   */
  public static void openOptionExerciseScreen( OrderTicket record )
  {
    // If the record or the current activity is null, the method logs an error and returns without
    // navigating.
    if( record == null )
    {
      MessageUtils.logError( "Record is missing. Cannot open Option Exercise screen." );
      return;
    }

    Activity activity = AppServices.getCurrentActivity();
    if( activity == null )
    {
      MessageUtils.logError( "Activity is missing. Cannot open Option Exercise screen." );
      return;
    }

    // The app's activity string handler is the option exercise opener (PlatformBridge2.optionExerciser).
    AppServices.getActivityStringHandler().handleString( activity, record.getAttachedOrder() );
  }

  /**
   * Applies visibility to the given view.
   * 
   * @param view
   *          the view
   * @param ocaGroup
   *          the OCA group to check
   * @return whether the view is shown
   */
  public static boolean applyOptionExerciseVisibility( View view, String ocaGroup )
  {
    // A null view gets no visibility change, and the method reports it as hidden.
    if( view == null )
    {
      return false;
    }

    boolean isPaperTrading = Control.getInstance().getCacheManager()
        .isPaperTrading();
    boolean isAutomatedExerciseOrder = CoreUtils.isNotBlank( ocaGroup )
        && !CoreUtils.stringsEqual( Boolean.FALSE.toString(), ocaGroup );
    // The view is shown only in paper trading and only when the ocaGroup checks pass. The value
    // applied to the view is also the value returned.
    boolean shouldBeVisible = isPaperTrading && isAutomatedExerciseOrder;
    BaseUIUtil.setVisibleOrGone( view, shouldBeVisible );
    return shouldBeVisible;
  }

  /**
   * Shows the zigzag tooltip view while the position has a zigzag text, hides it otherwise.
   *
   * @param view
   *          the tooltip view
   * @param zigzagText
   *          the position's zigzag text
   * @return whether the tooltip is shown
   */
  public static boolean showTooltip( View view, String zigzagText )
  {
    if( view == null )
    {
      return false;
    }
    boolean shouldBeVisible = CoreUtils.isMeaningful( zigzagText );
    BaseUIUtil.setVisibleOrGone( view, shouldBeVisible );
    return shouldBeVisible;
  }

}
