/*
 * Builds an account chooser inside a fragment's layout, keeps its selection matched to the current
 * account held by Control, and moves a watermark overlay to whichever account the user picks.
 * bindView must run first. It finds the container, creates the selection listener and fills the
 * chooser. When the cache manager is enabled, it also subscribes for allocation updates that
 * repopulate the chooser on the UI thread. populateChooser can run many times and reuses one
 * chooser holder, and disposeViews releases the watermark and that subscription.
 */
package app.activity.base;

import account.AccountAllocationListener;
import account.Account;
import account.AllocationDataHolder;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import control.Control;

import res.ColorIds;
import res.ViewIds;

import java.util.Collections;
import java.util.List;

import compliance.WatermarkOverlay;

import app.shared.account.ExpandableAllocationDisplayMode;
import shared.app.BaseTwsPlatform;
import app.shared.ui.component.AccountChoicerView;
import app.shared.ui.component.AccountChoicerHolder;
import app.shared.util.BaseUIUtil;

/** Helps link UI components to the current account and react to account changes */
public class AccountChooserController
{
  //------------------------------------------------------------
  // Constructors
  //------------------------------------------------------------

  public SharedBaseFragment mFragment;
  /**
   * Fixed at construction and handed to the chooser view on each populateChooser call that passes
   * the displayability check.
   */
  public final boolean mPrivacyMode;

  public AccountChooserController( SharedBaseFragment fragment, boolean privacyMode )
  {
    this.mFragment = fragment;
    this.mPrivacyMode = privacyMode;
  }

  //------------------------------------------------------------
  // Event handlers
  //------------------------------------------------------------

  public AccountChoicerHolder mChooser;
  /**
   * Set by bindView; populateChooser adds the newly built holder to it, so it must be set before
   * the chooser is first built.
   */
  public LinearLayout mChooserContainer;
  /**
   * Created in bindView; restoreSelection detaches it while resetting to position 0 and attaches
   * it again afterwards.
   */
  public AdapterView.OnItemSelectedListener mItemSelectedListener;

  /**
   * Assigned in bindView only after the first populateChooser call has run.
   */
  public WatermarkOverlay mWatermark;
  /**
   * Stays null when the cache manager is disabled; disposeViews unsubscribes it only when it is
   * non-null.
   */
  public AccountAllocationListener chooserLogic;

  /**
   * Returns without touching the view when the allocation provider reports the primary chooser as
   * not displayable. Otherwise it builds the holder on the first call only, then reapplies every
   * setting and the listener, and finishes with restoreSelection, so repeated calls refresh one
   * holder rather than stacking new ones.
   */
  public void populateChooser()
  {
    // The same empty list drives both the displayability check and allowedAllocIds below, so the
    // two stay consistent.
    List<String> dispAr = Collections.emptyList();

    if( !Control.getInstance().allocationProvider().isDisplayableFor( ExpandableAllocationDisplayMode.PRIMARY_CHOOSER, dispAr ) )
      return;

    // Need to instantiate chooser now, so populate with whatever data is currently available.
    if( mChooser == null )
    {
      FragmentActivity activity = mFragment.getActivity();

      // Built only while mChooser is null; later calls skip this block, so the holder is added to
      // the container once.
      mChooser = AccountChoicerHolder.createHolderWithFlags( activity,
                                                             mFragment.accountSelectorLayout(),
                                                             false, true,
                                                             BaseUIUtil.getThemeColor( activity, ColorIds.account_chooser_color ),
                                                             true );

      mChooser.addTo( mChooserContainer );
    }

    AccountChoicerView accountChoicerView = mChooser.getChoicerView();

    // The same allocation key, 130L, is used below when counting allocations, so both places must
    // change together.
    accountChoicerView.showAllocations( 130L );
    accountChoicerView.changeAccount( true );
    accountChoicerView.respectPrivacyMode( mPrivacyMode );
    // An explicit preselection happens only with more than one allocation; with zero or one, the
    // view keeps whatever it had. For example, with three allocations and a current account that
    // is not tradeable, Account.NONE is selected.
    if( AllocationDataHolder.getAllocations( 130L ).size() > 1 )
    {
      Account currentAccount = Control.getInstance().getCurrentAccount();
      // Keeps the current account when orders can be placed in it; otherwise nothing is preselected.
      Account accountToSelect = currentAccount != null && Account.isTradeable(currentAccount) ? currentAccount : Account.NONE;
      accountChoicerView.selectedAccount( accountToSelect );
    }
    accountChoicerView.allocationDisplayMode( ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT );

    accountChoicerView.allowedAllocIds( dispAr );
    accountChoicerView.setOnItemSelectedListener( mItemSelectedListener );
    // Runs last, so if the refreshed adapter lists the current account, that position is selected
    // after the preselection above.
    this.restoreSelection();
  }

  /**
   * The container and listener must exist before populateChooser runs, because it adds the holder
   * to the container and attaches the listener.
   */
  public void bindView( View view )
  {
    mChooserContainer = (LinearLayout) view.findViewById( ViewIds.account_chooser_container );
    mItemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected( AdapterView<?> parent, View v, int position, long id )
      {
        AccountChoicerView choicerView = getChooser().getChoicerView();
        Object account = choicerView.getItemAtPosition( position );
        // Items may be Account objects or other values; other values are looked up by their
        // toString name, and an unknown name leaves the watermark's account as it was.
        Account changedAccount = account instanceof Account ? (Account) account : AllocationDataHolder.findAccountByName( account.toString() );
        if( changedAccount != null )
        {
          getWatermark().setAccount( changedAccount );
        }

        // Runs whether or not an account was resolved.
        getFragment().setWatermark();
      }

      @Override
      public void onNothingSelected( AdapterView<?> parent )
      {
      }
    };
    populateChooser();

    mWatermark = new WatermarkOverlay( view, null );

    if( Control.getInstance().getCacheManager().isEnabled() )
    {
      chooserLogic = new AccountAllocationListener( "AccountChooserLogic" )
      {
        @Override
        public void onAllocationReady()
        {
          // populateChooser changes views, so the refresh is posted through
          // BaseTwsPlatform.runOnUiThread rather than run in the listener's own call.
          BaseTwsPlatform.runOnUiThread( () -> refreshChooser() );
        }

        public final void refreshChooser()
        {
          populateChooser();
        }
      };
      // Subscribed only after the field is assigned, so disposeViews can always reach the
      // subscription it must undo.
      chooserLogic.subscribe();
    }
    else
      chooserLogic = null;
  }

  /**
   * The fields are not cleared here, so a second call disposes the same watermark and unsubscribes
   * the same listener again.
   */
  public void disposeViews()
  {
    WatermarkOverlay watermarkRef = mWatermark;
    if( watermarkRef != null )
    {
      watermarkRef.dispose();
    }

    AccountAllocationListener chooserLogicRef = this.chooserLogic;
    if( chooserLogicRef != null )
      chooserLogicRef.unsubscribe();
  }

  public void onStart()
  {
    AccountChoicerHolder chooser = mChooser;
    // Does nothing until populateChooser has built the holder.
    if( chooser != null )
      chooser.onPause();
  }

  public void onStop()
  {
    AccountChoicerHolder chooser = mChooser;
    // Does nothing until populateChooser has built the holder.
    if( chooser != null )
      chooser.onResume();
  }

  //------------------------------------------------------------
  // Account chooser
  //------------------------------------------------------------

  /** Restore the account selection from the control */
  public final void restoreSelection()
  {
    // Requires mChooser to be non-null; populateChooser creates it before calling this method.
    final AccountChoicerView accountChoicerView = mChooser.getChoicerView();

    Account currentAccount = Control.getInstance().getCurrentAccount();

    // The adapter is refreshed before searching so the loop sees current items.
    accountChoicerView.updateAdapter();

    if( currentAccount != null )
    {
      // The listener is detached around the reset to position 0 so that intermediate selection is
      // not handed to mItemSelectedListener. It is attached again before the real match is
      // selected.
      accountChoicerView.setOnItemSelectedListener( null );
      accountChoicerView.setSelected( false );
      accountChoicerView.setSelection( 0, false );
      accountChoicerView.setOnItemSelectedListener( mItemSelectedListener );

      // Need to search for the account:
      for( int i = 0, size = accountChoicerView.getCount(); i < size; i++ )
        if( accountChoicerView.getItemAtPosition( i ).equals( currentAccount ) )
        {
          // The first item equal to the current account wins. With no match, the view stays at
          // position 0 from the reset above, and this call runs with the listener attached.
          accountChoicerView.setSelection( i );
          break;
        }
    }
    // Runs in every case, including when Control has no current account.
    accountChoicerView.updateAdapterSelection();
  }

  public AccountChoicerHolder getChooser()
  {
    return mChooser;
  }

  private SharedBaseFragment getFragment()
  {
    return mFragment;
  }

  WatermarkOverlay getWatermark()
  {
    return mWatermark;
  }
}
