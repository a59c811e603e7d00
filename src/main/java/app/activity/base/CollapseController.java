/*
 * Finishes activities one after another until one matching a target is reached, then runs an
 * optional callback and hands over an optional result. One shared instance holds the pending
 * target predicate, the done callback and the result. startCollapse clears old state, records the
 * new state, sets the result and finishes the current activity. tryCompleteCollapse checks an
 * activity against that state and returns true while the collapse should go on. This code does not
 * finish the login activity; meeting it mid-collapse falls back to starting the root container
 * activity.
 */
package app.activity.base;

import app.config.AppServices;

import android.app.Activity;
import android.content.Intent;

import app.client.LoginSubscription;

import sab.gt.activity.main.RootContainerActivity;
import app.activity.navmenu.NavMenuController;
import app.shared.activity.base.ActivityEventHandler;

import utils.BulletinPredicate;
import utils.MessageUtils;
import text.CoreUtils;

public class CollapseController
{
  /**
   * Besides running when the collapse ends, its isActivityReady answer also counts as reaching the
   * target in tryCompleteCollapse.
   */
  public ActivityEventHandler onDoneCallback;
  /**
   * Non-null means a collapse is pending; isCollapsePending reads only this field.
   */
  public BulletinPredicate collapseTarget;
  /**
   * Kept until a created BaseActivity receives it through passActivityResult.
   */
  public CollapseResult collapseResult;

  /**
   * The constructor takes requestCode before resultCode, the reverse of the field order: new
   * CollapseResult(i, 5, -1) gives requestCode 5 and resultCode -1.
   */
  public static class CollapseResult
  {
    public final Intent resultIntent;
    public final int resultCode;
    public final int requestCode;

    public CollapseResult( Intent result, int requestCode, int resultCode )
    {
      this.resultIntent = result;
      this.resultCode = resultCode;
      this.requestCode = requestCode;
    }

    public Intent getIntent()
    {
      return resultIntent;
    }

    public int getRequestCode()
    {
      return requestCode;
    }

    public int getResultCode()
    {
      return resultCode;
    }
  }

  /**
   * Only a BaseActivity whose callback reported it as not ready gets ignoreSubscribeRequest; ready
   * activities and other Activity types are left alone.
   */
  public static void skipSubscribeIfCollapsing( Activity activity, boolean isReady )
  {
    if( !isReady && activity instanceof BaseActivity )
    {
      MessageUtils.logWithFlag( "collapse is done; final target is not yet reached; skip subscribe for " + activity, true );

      ( (BaseActivity) activity ).ignoreSubscribeRequest();
    }
  }

  public static Intent createRootIntent( Activity currentActivity )
  {
    // Targets RootContainerActivity and carries the root fragment from AppServices; used by the
    // login fallback in tryCompleteCollapse.
    Intent intent = new Intent( currentActivity, RootContainerActivity.class );
    intent.putExtra( "sab.gt.root.fragment", AppServices.getInstance().getRootFragment() );
    return intent;
  }

  public static CollapseController getInstance()
  {
    return instance;
  }

  /**
   * The single shared instance, so collapse state is shared by every caller.
   */
  public static CollapseController instance = new CollapseController();

  public static boolean isActivityOfClass( Activity activity, Class c )
  {
    // Compares by class name rather than Class identity.
    return isActivityNamed( activity, c == null ? null : c.getName() );
  }

  public static boolean isActivityNamed( Activity activity, String activityClassName )
  {
    // A null activity gives false.
    return activity != null && CoreUtils.stringsEqual( activity.getClass().getName(), activityClassName );
  }

  /**
   * All three fields are cleared together so a callback or result from an earlier collapse is not
   * applied to a later one.
   */
  private final void clearCollapse()
  {
    onDoneCallback = null;
    collapseResult = null;
    collapseTarget = null;
  }

  public void collapseTo( Activity currentActivity, Class<?> targetActivityClass )
  {
    startCollapse( currentActivity, targetActivityClass, null, null, null );
  }

  public void collapseToNavigationRoot( Activity currentActivity, ActivityEventHandler callback )
  {
    startCollapse( currentActivity, null, callback, null, new BulletinPredicate()
    {
      @Override
      public boolean accept( Object o )
      {
        return NavMenuController.isNavigationRootActivity( o );
      }

      @Override
      public String toString()
      {
        return "Collapse to Navigation root";
      }
    } );
  }

  public void collapseToWithCallback( Activity currentActivity, Class<?> targetActivityClass, ActivityEventHandler callback )
  {
    startCollapse( currentActivity, targetActivityClass, callback, null, null );
  }

  public void collapseToWithResult( Activity currentActivity, Class<?> targetActivityClass, ActivityEventHandler callback, CollapseResult data )
  {
    startCollapse( currentActivity, targetActivityClass, callback, data, null );
  }

  /**
   * Clears state first, so a new collapse replaces any pending one.
   */
  private final void startCollapse( final Activity currentActivity, final Class<?> targetActivityClass, ActivityEventHandler callback,
                                    CollapseResult data, final BulletinPredicate targetCriteria )
  {
    clearCollapse();

    final BulletinPredicate collapseTo = new BulletinPredicate()
    {
      @Override
      public String toString()
      {
        return "CollapseToActivity:" + targetActivityClass + " targetCriteria:" + targetCriteria;
      }

      @Override
      public boolean accept( Object activity )
      {
        // A target class takes precedence and needs exact class equality, so subclasses do not
        // match. When the class is null, targetCriteria must be non-null or accept throws.
        return targetActivityClass != null ? activity.getClass().equals( targetActivityClass ) : targetCriteria.accept( activity );
      }
    };

    MessageUtils.logWithFlag(collapseTo.toString(),  true );

    // Already at the target: the callback runs at once, nothing is stored and the activity is not
    // finished.
    if( collapseTo.accept( currentActivity ) )
    {
      MessageUtils.logWithFlag(collapseTo + " click ignored due to already collapsed", true);

      if( callback != null )
        runCollapseCallback( callback, currentActivity );
      return;
    }

    onDoneCallback = callback;
    collapseResult = data;
    collapseTarget = collapseTo;

    // The result is set before finish() so it goes back with this activity's finish.
    if( data != null )
      currentActivity.setResult( data.getResultCode(), collapseResult.getIntent() );

    // The state recorded above stays pending even though the login activity is not finished.
    if( isActivityOfClass( currentActivity, LoginSubscription.getLoginActivityClass() ) )
      MessageUtils.logError( "Attempt to collapse Login Activity!!!" );
    else
      currentActivity.finish();
  }

  public void collapseToCriteria( final Activity currentActivity, BulletinPredicate targetCriteria, ActivityEventHandler callback )
  {
    startCollapse( currentActivity, null, callback, null, targetCriteria );
  }

  /**
   * Returns true while a collapse is pending and this activity is not the target. For example, if
   * neither the target predicate nor the callback accepts the activity, it returns true. If the
   * predicate accepts it, the callback runs, the result is passed, state is cleared and it returns
   * false.
   */
  public boolean tryCompleteCollapse( final Activity currentActivity )
  {
    boolean collapsePending = collapseTarget != null;
    // An activity in saved state is treated as not pending for this call only; the stored state is
    // kept.
    if( collapsePending &&
        currentActivity instanceof BaseActivity &&
        ( (BaseActivity) currentActivity ).states().isSaved() )
    {
      MessageUtils.logWithFlag("activity in saved state - ignore collapsing checks " + currentActivity,  true);
      collapsePending = false;
    }

    boolean collapseByEvent = collapsePending && collapseTarget.accept( currentActivity );
    // Callback readiness finishes the collapse even when the predicate rejects the activity.
    boolean collapseByOnDoneCallback = onDoneCallback != null && onDoneCallback.isActivityReady( currentActivity );

    boolean isCollapseFinished = collapsePending && ( collapseByEvent || collapseByOnDoneCallback );

    // Checked only while the collapse is still unfinished.
    boolean isLoginActivity = collapsePending && !isCollapseFinished &&
        CoreUtils.objectsEqual( LoginSubscription.getLoginActivityClass(), currentActivity.getClass() );

    // Fallback: clears all state and starts the root activity with open_in_root set, then the
    // method returns false.
    if( isLoginActivity )
    {
      MessageUtils.logError( "Attempt to collapse Login Activity!!! collapseTo:" + collapseTarget +
                           " onDone:" + onDoneCallback + " data:" + collapseResult + "\nFalling back to watchlist" );
      clearCollapse();
      Intent intent = createRootIntent( currentActivity );
      intent.putExtra( "open_in_root", true );
      currentActivity.startActivity( intent );

      collapsePending = false;
    }

    if( collapsePending && isCollapseFinished )
    {
      if( onDoneCallback != null )
        runCollapseCallback( onDoneCallback, currentActivity );

      if( collapseResult != null )
      {
        // Delivery waits until the BaseActivity is created, and all state, including
        // onDoneCallback, is kept. A later call that reaches this branch runs the callback again
        // before delivering.
        if( currentActivity instanceof BaseActivity && !( (BaseActivity) currentActivity ).states().isCreated() )
          MessageUtils.logWithFlag("activity not yet passed create state - leave collapse data: " + currentActivity,  true);
        else
        {
          if( currentActivity instanceof BaseActivity )
            ( (BaseActivity) currentActivity ).passActivityResult( collapseResult );
          else
            MessageUtils.logError( "Failed to pass result data to non base activity:" + currentActivity );

          // Cleared whether the result was passed or only logged for a non-base activity.
          clearCollapse();
        }
      }
      else
        clearCollapse();
    }

    return collapsePending && !isCollapseFinished;
  }

  public boolean isCollapsePending()
  {
    return collapseTarget != null;
  }

  /**
   * Readiness is read once and the same value drives both the state-change call and the subscribe
   * skip.
   */
  private final void runCollapseCallback( ActivityEventHandler handler, Activity activity )
  {
    boolean isReady = handler.isActivityReady( activity );
    handler.onActivityStateChanged( activity, isReady );

    skipSubscribeIfCollapsing( activity, isReady );
  }
}
