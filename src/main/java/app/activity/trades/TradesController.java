/*
 * Controls the trades subscription and owns the TradesDataModel that loads trades for the current
 * filter. The data model calls back into the controller for its request flags, its UI-thread
 * posting and its error dialogs, and its results go through onTradesChanged to the hosting
 * TradesFragment. onSubscribe starts the load and onUnsubscribe stops it. setFilter swaps the
 * filter and either resubscribes or clears the cache. Loading state lives in a LiveData that views
 * observe and remove observers from.
 */
package app.activity.trades;

import app.shared.util.ResultCallback;
import amc.datamodel.trades.TradesDataModel;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import filters.TradesFilter;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import app.jaltavio.TradesSubscriptionBase;

import orders.list.CaseInsensitiveKey;

import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import shared.app.BaseTwsPlatform;

import text.CoreUtils;

public class TradesController extends TradesSubscriptionBase
{
  /**
   * Returned to the data model by createTradesRequest on each request; setClarifications replaces
   * it.
   */
  public IntFlags clarificationSet = new IntFlags();

  /**
   * Starts as false; isLoading treats any value other than TRUE as not loading.
   */
  public final MutableLiveData loadingState = new MutableLiveData(false);

  public TradesDataModel dataModel;

  /**
   * The bit position setFilter uses to build a fallback filter when no filter is selected.
   */
  public int filterIndex;

  public TradesController(BaseSubscription.SubscriptionKey key)
  {
    super(key);
    // The anonymous subclass reads the controller's current state, including clarificationSet and
    // the activity host, on each call rather than keeping a copy.
    this.dataModel = new TradesDataModel()
    {
      @Override public IntFlags createTradesRequest()
      {
        return clarificationSet;
      }

      @Override public void postToUi(Runnable runnable)
      {
        // Uses the host fragment's activity when one is attached, and otherwise falls back to the
        // platform's UI-thread runner.
        Activity activity1 = TradesController.this.getActivityHost() == null ? null : TradesController.this.getActivityHost().getFragment().getActivity();
        if (activity1 == null)
        {
          BaseTwsPlatform.runInUiThread(runnable);
        } else
        {
          activity1.runOnUiThread(runnable);
        }
      }

      @Override public void onError(String text)
      {
        // With no activity host or no activity, the dialog is skipped.
        FragmentActivity activity = TradesController.this.getActivityHost() == null ? null : TradesController.this.getActivityHost().getFragment().getActivity();
        if (activity != null)
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setMessage(text);
          // The close button only dismisses the dialog.
          builder.setPositiveButton(R.string.CLOSE, (dialog, which) -> {
            /* do nothing */ });
          AlertDialog alert = builder.create();

          alert.show();
        }

      }
    };
    // Every update from the data model is forwarded to onTradesChanged.
    dataModel.setView((ResultCallback<TradesDataModel.TradesUpdateEvents>) changes ->
    {
      onTradesChanged(changes);
    });
  }

  public final void observeLoading(LifecycleOwner lifecycleOwner, Observer callback){
    loadingState.observe(lifecycleOwner, callback);
  }

  public TradesDataModel getDataModel()
  {
    return dataModel;
  }

  @Override public TradesFilter getTradesFilter()
  {
    return (TradesFilter) super.getTradesFilter();
  }

  public Boolean isLoading(){
    return Boolean.TRUE.equals(loadingState.getValue());
  }



  public final void onTradesChanged(TradesDataModel.TradesUpdateEvents changes)
  {
    logger().log("TradesDataModel.TableChanged");
    Fragment fragment = getActivityHost() != null ? getActivityHost().getFragment() : null;
    // Updates reach only a hosting TradesFragment; with no host or another fragment type, they are
    // dropped after the log line.
    if (fragment instanceof TradesFragment)
    {
      ((TradesFragment) fragment).dataChanged(changes);
    }
  }

  public final void removeLoadingObserver(Observer callback){
    loadingState.removeObserver(callback);
  }

  /**
   * The new set always replaces the old one; the return value only reports whether the fields
   * differ, leaving the caller to decide whether to reload.
   */
  public boolean setClarifications(IntFlags newSet)
  {
    IntFlags oldSet = clarificationSet;
    this.clarificationSet = newSet;
    return MarketDataField.fieldsDiffer(oldSet, newSet);
  }

  public void setLoading(boolean newState)
  {
    // LiveData.setValue has to be called on the main thread.
    loadingState.setValue(newState);
  }

  public int getFilterIndex()
  {
    return filterIndex;
  }

  public void setFilterIndex(int filterIndex) {
    this.filterIndex = filterIndex;
  }

  @Override public void resubscribe()
  {
    logger().log(" resubscribe");
    super.resubscribe();
    // After the base resubscribe, a hosting TradesFragment is told so that it can react.
    Fragment frag = getActivityHost() != null ? getActivityHost().getFragment() : null;
    if (frag instanceof TradesFragment)
    {
      ((TradesFragment) frag).resubscribed();
    }
  }

  @Override public boolean setFilter(CaseInsensitiveKey userSelectedFilter, boolean resubscribeIfNeeded)
  {
    logger().log("setFilter " + userSelectedFilter + " resubscribeIfNeeded = " + resubscribeIfNeeded);

    TradesFilter f = (TradesFilter) userSelectedFilter;
    // without a selected filter, compare against the one built from the current filter index
    final TradesFilter effective = f == null ? TradesFilter.fromMask(1 << filterIndex) : f;
    // For example, filterIndex 2 with no selection compares against fromMask(4); when that equals
    // the current filter, nothing changes and false is returned.
    if (!CoreUtils.objectsEqual(getTradesFilter(), effective))
    {
      // The filter used for the comparison is stored, so a missing selection stores the
      // index-built filter.
      setTradesFilter(effective);
      if (resubscribeIfNeeded)
      {
        if (isSubscribed())
        {
          resubscribe();
        } else
        {
          // While unsubscribed, the resubscribe is deferred: the loaded trades are dropped, so the
          // next subscribe loads them for the new filter.
          clearCache();
        }
      }
      // The data model is told about the new filter whether or not a resubscribe or a cache clear
      // took place.
      dataModel.onFilterChanged();
      return true;
    }
    return false;
  }

  /** {@inheritDoc} */
  @Override public void onSubscribe()
  {
    super.onSubscribe();
    // Loading starts after the base subscribe, using the filter that is current at that moment.
    dataModel.load(getTradesFilter());
  }

  /** {@inheritDoc} */
  @Override public void onUnsubscribe()
  {
    super.onUnsubscribe();
    // Stops the data model after the base unsubscribe, which mirrors the order used in
    // onSubscribe.
    dataModel.unsubscribe();
  }
}
