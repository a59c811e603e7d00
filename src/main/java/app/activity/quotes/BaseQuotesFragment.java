/*
 * Abstract base for a paged quotes table: subclasses supply the page swiper, page tracker,
 * adapters and page view holders, and this class adds contracts returned from search or contract
 * details, merges edited page content back into the rows, and saves and restores state across the
 * lifecycle. Activity results are not handled when they arrive; setActivityResult stores them as
 * runnables that onResumeGuarded or onPostResumeGuarded replays later. Market data availability
 * sessions collect in a DataAvailabilitySelection that is kept in the saved state and shown
 * through dialog id 6. VerticalScrollListener marks rows visible inside a padded window around the
 * viewport and calls subscribeRows when the adapter reports itself dirty.
 */
package app.activity.quotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.client.Client;
import app.client.SubscriptionManager;
import app.compat.AndroidResources;
import app.config.AppServices;
import app.contract.state.ContractSelectedParcelable;
import app.contract2.SecType;
import app.layouts.ColumnFactory;
import app.quotes.AbstractQuoteTable;
import app.quotes.FakeQuoteRow;
import app.quotes.QuotePage;
import app.quotes.QuotesHost;
import app.quotes.QuotesPageTracker;
import app.quotes.QuotesTableRow;
import app.requests.RequestCallback;
import app.rules.KeyValue;
import app.watchlist.QuotePersistentItem;

import control.AllowedFeatures;
import control.OrderTicket;
import control.ContractKey;
import control.Control;
import control.Record;

import text.CoreUtils;

import utils.DebugSettings;
import utils.MessageUtils;
import utils.SimulationState;
import utils.TaggedValue;

import app.activity.base.AsyncUiHost;
import app.activity.base.BaseActivity;
import app.activity.base.BaseFragment;
import app.activity.base.FragmentMode;
import sab.gt.activity.quotes.edit.QuotesPageEditActivity;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import sab.gt.impact.quotes.ImpactQuotesPageEditActivity;
import app.shared.activity.base.DataAvailabilitySelection;
import app.shared.activity.base.DataPromptCallback;
import app.shared.activity.base.ExpandedRowSubscription;
import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import app.trader.shared.options.OptionsUtils;
import app.shared.ui.PageHost;
import app.shared.ui.PageSwiper;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.FixedColumnTableLayoutManager;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.util.BaseUIUtil;
import app.shared.util.ContractUiUtils;
import app.shared.util.RequestCodes;
import app.shared.util.TradeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the fragment's subscription type; quotesSubscription and getSubscription return the same
 * object, created in onCreateGuarded through getOrCreateSubscription.
 */
@SuppressWarnings("rawtypes")
public abstract class BaseQuotesFragment<T extends QuotesSubscription> extends BaseFragment<T> implements PageHost, DataPromptCallback, ExpandedRowSubscription.ExpandedRowListener, QuotesView, QuotesHost
{
   /**
    * When true, updateVisibleRows treats the viewport as its first row only and pads it by one
    * row, so at most three rows are marked visible.
    */
   public static boolean s_simulateShortVisibleQuotesFrame = false;

   protected QuotesDataListener m_tableRowListener;
   /**
    * Adapters report row clicks through this listener, which forwards them to onListItemClick to
    * choose between the add-row handler and the contract-row handler.
    */
   protected final BaseFixedColumnTableRowAdapter.OnRowClickListener m_listItemClick = (position, adapter) -> onListItemClick(position, adapter);
   /**
    * Chosen in onCreateGuarded from the fragment mode and null before that, so navigation methods
    * must not run before creation.
    */
   private QuotesBehaviour m_behaviour;
   /**
    * Set by setActivityResult and run in onResumeGuarded; the runnable clears this field itself,
    * so a result is handled only once.
    */
   private Runnable m_onActivityResultRunnable;
   /**
    * Run in onPostResumeGuarded for delayed results; like the field above, it clears itself when
    * run.
    */
   private Runnable m_onActivityResultRunnableDelayed;
   /**
    * Read back from the saved state on recreation and created empty otherwise;
    * onSaveInstanceGuarded writes it under the same key.
    */
   private DataAvailabilitySelection m_dataAvailabilityStorage;
   /**
    * Non-null while the availability dialog exists. showDataAvailabilityDialog uses it to decide
    * between creating dialog 6 and updating its message, and clearStorage resets it.
    */
   private AlertDialog m_mktDataDialog;
   /**
    * Captured in onViewCreatedGuarded; layout listeners and posted runnables hang off it, so the
    * methods that use it must run after the view exists.
    */
   private View m_rootView;
   /**
    * Cached by getViewportRowsCount; zero means it has not been computed yet.
    */
   private int m_viewportRowsCount;
   /**
    * Lower bound for the rows padded above and below the visible frame; with a 6-row viewport the
    * padding is max(5, 3) = 5.
    */
   public static final int MIN_EXTRA_ROWS_TO_SUBSCRIBE = 5;
   /**
    * True when the fragment is recreated from saved state; it is passed to refreshIfNeeded on
    * every resume.
    */
   private boolean m_ignoreInitialTabIndex;

   public void ignoreInitialTabIndex(boolean value) { m_ignoreInitialTabIndex = value; }

   public boolean ignoreInitialTabIndex() { return m_ignoreInitialTabIndex; }

   @Override
   public QuotesSubscription quotesSubscription()
   {
      return getSubscription();
   }

   public BaseQuotesFragment()
   {
      // The constructor only logs, and only while Control.isGlobalPaused() returns true.
      if (Control.isGlobalPaused())
      {
         MessageUtils.logDebug("BaseQuotesFragment()");
      }
   }

   /**
    * Hides how navigation intents are launched, since that differs between single-fragment and
    * multi-fragment mode.
    */
   public interface QuotesBehaviour
   {
      void launchContractDetails(Intent intent);
      void openContractSearch(Intent intent);
      void openSearchResults(Intent intent);
   }

   /**
    * Launches every intent for a result on the host activity. Contract details and search share
    * CONTRACT_REQUEST, so both results reach onAddContracts through onActivityResultInt.
    */
   public class SingleFragmentBehaviour implements QuotesBehaviour
   {
      @Override
      public void launchContractDetails(Intent intent)
      {
         ComponentActivity activity = getActivity();
         if (activity != null)
         {
            activity.startActivityForResult(intent, RequestCodes.CONTRACT_REQUEST);
         }
         else
            MessageUtils.logError("Activity is null, cannot open contract details.");
      }
      @Override
      public void openContractSearch(Intent intent)
      {
         ComponentActivity activity = getActivity();
         if (activity != null)
         {
            activity.startActivityForResult(intent, RequestCodes.CONTRACT_REQUEST);
         }
         else
            MessageUtils.logError("Activity is null, cannot open contract search.");
      }
      @Override
      public void openSearchResults(Intent intent)
      {
         ComponentActivity activity = getActivity();
         if (activity != null)
         {
            activity.startActivityForResult(intent, RequestCodes.SEARCH_RESULTS_REQUEST);
         }
         else
            MessageUtils.logError("Activity is null, cannot open search results.");
      }
   }

   /**
    * Same as the single-fragment behaviour except that launchContractDetails does nothing, so
    * openContractDetails has no visible effect in this mode.
    */
   public class MultiFragmentBehaviour implements QuotesBehaviour
   {
      @Override
      public void launchContractDetails(Intent intent){}
      @Override
      public void openContractSearch(Intent intent)
      {
         ComponentActivity activity = getActivity();
         if (activity != null)
         {
            activity.startActivityForResult(intent, RequestCodes.CONTRACT_REQUEST);
         }
         else
            MessageUtils.logError("Activity is null, cannot open contract search.");
      }
      @Override
      public void openSearchResults(Intent intent)
      {
         ComponentActivity activity = getActivity();
         if (activity != null)
         {
            activity.startActivityForResult(intent, RequestCodes.SEARCH_RESULTS_REQUEST);
         }
         else
            MessageUtils.logError("Activity is null, cannot open search results.");
      }
   }

   /**
    * Static accessor that the anonymous listeners below use to reach the root view, so each can
    * unregister itself.
    */
   public static View getRootView(BaseQuotesFragment fragment)
   {
      return fragment.m_rootView;
   }

   public static void delayedScrollToItemFor(BaseQuotesFragment fragment, QuotePersistentItem quotePersistentItem)
   {
      fragment.delayedScrollToItem(quotePersistentItem);
   }

   /**
    * Runs only when the host intent carries the added-quote conidex extra and no refresh is
    * pending. It waits for the next global layout, when rows are in the adapter, then looks up the
    * row and schedules a scroll. Setting the pending-refresh flag makes later calls skip this
    * while the flag stays set.
    */
   private void applyScrollToItemIfNeeded()
   {
      if (getActivity().getIntent().hasExtra("sab.gt.quotes.addedquoteconidex")
          && !getSubscription().getPendingRefresh())
      {
         m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
         {
            @Override
            public void onGlobalLayout()
            {
               // Unregistered first so the scroll lookup happens for one layout pass only.
               getRootView(BaseQuotesFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
               String conex = getActivity().getIntent().getStringExtra("sab.gt.quotes.addedquoteconidex");
               QuotePersistentItem item = getRowByConidFromRows(getCurrentAdapter().getRows(), conex);
               getSubscription().setPendingRefresh(true);
               if ((item == null) && !DebugSettings.getInstance().isEnabled())
               {
                  MessageUtils.logError("Failed to locate scroll to item for conid!" + conex);
               }
               else
                  delayedScrollToItemFor(BaseQuotesFragment.this, item);
            }
         });
      }
   }

   private void delayedScrollToItem(QuotePersistentItem quotePersistentItem)
   {
      // The 1000 ms delay gives the table time to settle. The check inside drops the scroll if the
      // fragment was detached or paused in the meantime.
      m_rootView.postDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            if (getActivity() == null || !isResumed())
               return;
            QuotesAdapter adapter = getCurrentAdapter();
            // countMatching gives the adapter position to scroll to, and -1 means the item is not
            // there, in which case nothing scrolls.
            final int index = adapter.countMatching(quotePersistentItem);
            if (index != -1)
            {
               scrollToRowInt(adapter, index, quotePersistentItem);
            }
         }
      }, 1000);
   }

   /**
    * Returns an array parallel to the rows. Slots for add rows stay null, so rows [A, B, add] give
    * [A's text, B's text, null], and callers skip the nulls.
    */
   public static String[] getConidExchArray(List<QuotesTableRow> quotesTableRows)
   {
      String[] conidExArray = new String[quotesTableRows.size()];
      for (int i = 0; i < quotesTableRows.size(); i++)
      {
         if (!quotesTableRows.get(i).isAddRow())
         {
            QuotePersistentItem item = quotesTableRows.get(i).getSource();
            conidExArray[i] = item.getConIdExText();
         }
      }
      return conidExArray;
   }

   private OneWayScrollPaceableRecyclerView getCurrentRecyclerView()
   {
      // Null when there is no current page holder; onSaveInstanceGuarded checks for this before
      // saving scroll state.
      OneWayScrollPaceableRecyclerView result = null;
      PageSwiper.PageViewHolder vh = getCurrPageControlHolder();
      if (vh != null)
         result = vh.getRecycler();
      return result;
   }

   public abstract void contractRowClicked(QuotesTableRow row, QuotesAdapter adapter, int position);

   public abstract void addRowClicked();

   public QuotesBehaviour behaviour()
   {
      return m_behaviour;
   }

   /**
    * Walks contracts from startIndex and asks the tracker which page accepts each item. With a
    * page swiper, items for the current page go straight into the current adapter, and an item for
    * any other page hands the rest of the array to addContractToNewPage. Without a swiper, only
    * the subscription and the page model change.
    */
   public void addContracts(ContractSelectedParcelable[] contracts, int startIndex)
   {
      QuotesPageTracker tracker = pageTracker();
      QuotePersistentItem addedItem = null;
      for (int i = startIndex; i < contracts.length; i++)
      {
         QuotePersistentItem item = contracts[i].getQuoteItem();
         // -2 means no page can take the item; the user sees a toast and the loop moves on. Any
         // other value is compared with the current page index.
         int addPageIdx = tracker.indexOfPageAccepting(item);
         if (addPageIdx == -2)
         {
            Toast.makeText(getContext(), R.string.CANT_ADD_INSTRUMENTS, Toast.LENGTH_SHORT).show();
         }
         else if (pageSwiper() != null)
         {
            if (addPageIdx == tracker.getCurrentIndex())
            {
               QuotesAdapter adapter = getCurrentAdapter();
               // Only the first item added is remembered, so the scroll after the loop goes to the
               // first new row.
               addedItem = (addedItem == null) ? item : addedItem;
               adapter.addRow(item);
               // When isInstrumentColumn() holds, the current sort is reapplied so the new row
               // takes its sorted place; otherwise the sort is cleared and the adapter notified.
               if (adapter.isInstrumentColumn())
               {
                  adapter.reapplySort();
               }
               else
               {
                  adapter.clearSortAndNotify();
               }
            }
            else
            {
               // The remaining contracts, from index i on, go to the hook, which is empty here.
               // The return skips the layout reset and scroll below.
               addContractToNewPage(tracker, contracts, addPageIdx, i);
               return;
            }
         }
         else
         {
            if (addPageIdx == tracker.getCurrentIndex())
            {
               getSubscription().insertRow(new QuotesTableRow(item));
            }
            else
            {
               // Subscriptions are reset and a new key registered before the tracker switches
               // page; the item is then appended to that page's model.
               getSubscription().resetSubscriptions();
               SubscriptionManager.registerKey(createSubscriptionKey());
               tracker.selectPage(addPageIdx);
               final QuotePage page = tracker.getCurrentPage();
               QuotesPageTracker.addQuoteTo(page, item);
            }
         }
      }
      // After the loop, the fixed-column layout manager's state is reset so it lays the changed
      // rows out again, and the first added row is scrolled to after a delay.
      PageSwiper.PageViewHolder vh = getCurrPageControlHolder();
      if (vh != null)
      {
         FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) vh.getRecycler().getLayoutManager();
         layoutManager.resetLayoutState(true);
         if (addedItem != null)
         {
            delayedScrollToItem(addedItem);
         }
      }
   }

   /**
    * Hook for contracts that belong to a page other than the current one; empty in this class.
    */
   public void addContractToNewPage(QuotesPageTracker tracker, ContractSelectedParcelable[] contracts
                                    , int addPageIdx, int startIndex)
   {
   }

   /**
    * Hook that requestPageSortOnFirstLayout calls once; empty in this class.
    */
   public void doPageSortOnFirstLayout()
   {
   }

   public void requestPageSortOnFirstLayout()
   {
      // The listener removes itself before calling the hook, so the sort runs on the first layout
      // pass only.
      m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
      {
         @Override
         public void onGlobalLayout()
         {
            getRootView(BaseQuotesFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            doPageSortOnFirstLayout();
         }
      });
   }

   /**
    * Linear search that returns the first row's source whose conidex text equals forConidEx, or
    * null. Comparison goes through CoreUtils.stringsEqual.
    */
   public static QuotePersistentItem getRowByConidFromRows(List<QuotesTableRow> rows, final String forConidEx)
   {
      for (int i = 0, size = rows.size(); i < size; i++)
      {
         QuotesTableRow row = rows.get(i);
         QuotePersistentItem item = row.getSource();
         // Rows without a source yield null.
         final String conIdEx = (item != null) ? item.getConIdExText() : null;
         if (CoreUtils.stringsEqual(conIdEx, forConidEx))
         {
            return item;
         }
      }
      return null;
   }

   /**
    * Index of the first entry equal to conidex, or -1; null entries never match.
    */
   private static int getQuoteIndex(String[] pgQuotes, String conidex)
   {
      int size = pgQuotes.length;
      for (int i = 0; i < size; i++)
      {
         String elem = pgQuotes[i];
         if (elem != null && elem.equals(conidex))
         {
            return i;
         }
      }
      return -1;
   }

   /**
    * Reconciles the rows with edited page content. Rows whose conidex is missing from pgQuotes are
    * removed through the subscription. The page model is then rebuilt and the rows reordered in
    * pgQuotes order, and entries in pgQuotes with no matching row are dropped. For example, rows
    * [A, B, add] with pgQuotes [B, A] become [B, A, FakeQuoteRow], and the method returns true. An
    * empty result gets no trailing row and returns false.
    */
   private boolean merge(List<QuotesTableRow> rows, String[] pgQuotes)
   {
      ArrayList<QuotesTableRow> removed = new ArrayList<>();

      String[] conidExArray = getConidExchArray(rows);
      for (int elem = 0; elem < conidExArray.length; elem++)
      {
         String conidex = conidExArray[elem];
         if ((conidex != null) && (getQuoteIndex(pgQuotes, conidex) == -1))
         {
            removed.add(rows.get(elem));
         }
      }
      getSubscription().removeRecords(removed);
      // Recomputed after removal so that the indices found below refer to the current contents of
      // rows.
      conidExArray = getConidExchArray(rows);

      QuotesPageTracker container = getSubscription().pageTracker();
      QuotePage page = container.getCurrentPage();
      page.clearAll();
      // The removed list is reused from here on to collect the rows that stay, in page order.
      removed.clear();

      // re-add the rows that remain on the page, in the page's order
      for (String conidex : pgQuotes)
      {
         if (conidex == null)
            continue;
         int index = getQuoteIndex(conidExArray, conidex);
         if (index != -1)
         {
            QuotesTableRow row = rows.get(index);
            QuotePersistentItem item = row.getSource();
            QuotesPageTracker.addQuoteTo(page, item);
            removed.add(row);
         }
      }
      rows.clear();
      rows.addAll(removed);
      boolean result = !rows.isEmpty();
      if (result)
      {
         rows.add(new FakeQuoteRow());
      }

      // Pages are saved after the rebuild so the stored page matches the new row order.
      pageTracker().savePages();
      QuotesAdapter adapter = getCurrentAdapter();
      adapter.notifyChange();
      return result;
   }

   /**
    * A single contract under the data key takes precedence. The bulk array is read only when that
    * key is absent, and each element is cast. If neither key is present, nothing is added.
    */
   private void onAddContracts(Intent data)
   {
      final Bundle extras = data.getExtras();
      ContractSelectedParcelable[] contracts = null;

      if (extras != null)
      {
         Parcelable contractParcelable = extras.getParcelable("sab.gt.contractdetails.data");

         if (contractParcelable != null)
         {
            contracts = new ContractSelectedParcelable[]{(ContractSelectedParcelable) contractParcelable};
         }

         if (contracts == null)
         {
            Parcelable[] parcelables = extras.getParcelableArray("sab.gt.contractdetails.data.bulk");

            if (parcelables != null && parcelables.length > 0)
            {
               contracts = new ContractSelectedParcelable[parcelables.length];
               int i = 0;

               for (Parcelable p : parcelables)
               {
                  contracts[i++] = (ContractSelectedParcelable) p;
               }
            }
         }
      }

      if (contracts != null)
      {
         addContracts(contracts, 0);
      }
   }

   /**
    * With a swiper and adapter, the adapter's rows are merged. If rows remain, the sort is
    * reapplied or cleared; if none remain, the swiper is refreshed. Otherwise the subscription's
    * rows are merged, and the swiper, if any, is refreshed when nothing remains.
    */
   public void onPageContentChanged(String[] pgQuotes)
   {
      final QuotesAdapter adapter = getCurrentAdapter();
      if (pageSwiper() != null && adapter != null)
      {
         boolean modif = merge(adapter.getRows(), pgQuotes);
         if (modif)
         {
            if (adapter.isInstrumentColumn())
            {
               adapter.reapplySort();
            }
            else
            {
               adapter.clearSortAndNotify();
            }
            adapter.notifyChange();
         }
         else
         {
            pageSwiper().refresh();
         }
      }
      else
      {
         boolean modif = merge(getSubscription().getRows(), pgQuotes);
         if (!modif && pageSwiper() != null)
         {
            pageSwiper().refresh();
         }
      }
   }

   @Override
   public QuotesAdapter getIQuotesAdapter()
   {
      return getCurrentAdapter();
   }

   @Override
   public abstract int resolveIndex(PageSwiper.PageIndex arg);

   @Override
   public void onCreateGuarded(Bundle savedInstanceState)
   {
      // A saved state means the fragment is being recreated, so the initial tab index is ignored
      // from now on.
      m_ignoreInitialTabIndex = (savedInstanceState != null);

      if (FragmentMode.isSingleFragmentMode())
      {
         m_behaviour = new SingleFragmentBehaviour();
      }
      else
         m_behaviour = new MultiFragmentBehaviour();

      if (savedInstanceState != null)
      {
         m_dataAvailabilityStorage = savedInstanceState.getParcelable("sab.gt.form.quotes.mktDataAvailability");
      }
      else
      {
         m_dataAvailabilityStorage = new DataAvailabilitySelection();
      }
      // The subscription is created last, after behaviour and availability storage are ready.
      getOrCreateSubscription();
   }

   @Override
   public void onViewCreatedGuarded(View rootView, Bundle savedInstanceState)
   {
      // Must be stored before applyScrollToItemIfNeeded, which attaches a listener to it.
      m_rootView = rootView;
      applyScrollToItemIfNeeded();
   }

   @Override
   public void onSaveInstanceGuarded(Bundle outState)
   {
      super.onSaveInstanceGuarded(outState);
      outState.putParcelable("sab.gt.form.quotes.mktDataAvailability", m_dataAvailabilityStorage);

      // The adapter saves its scroll state from the current recycler and then reattaches; both
      // steps are skipped when there is no adapter or recycler.
      QuotesAdapter adapter = getCurrentAdapter();
      if (adapter != null)
      {
         OneWayScrollPaceableRecyclerView recycler = getCurrentRecyclerView();
         if (recycler != null)
         {
            adapter.saveState(recycler);
            adapter.reattach();
         }
      }
   }

   @Override
   public void onPauseGuarded()
   {
      QuotesPageTracker container = pageTracker();
      if (container != null)
      {
         // Pages are persisted before the base pause runs, so edits survive if the process is
         // killed.
         container.savePages();
      }
      super.onPauseGuarded();
   }

   @Override
   public void onPostResumeGuarded()
   {
      // Runs delayed activity results after resume has completed, once each, since the runnable
      // clears its own field.
      if (m_onActivityResultRunnableDelayed != null)
         m_onActivityResultRunnableDelayed.run();
   }

   /**
    * The order matters. A pending row-sort reload runs first. Then refreshIfNeeded, any stored
    * activity result and restoreCurrentPage run before the current adapter is fetched. Rows are
    * subscribed now and again after the next layout change, when the root view's listener removes
    * itself and subscribes once more.
    */
   @Override
   public void onResumeGuarded()
   {
      if (quotesSubscription().getSortRowsEnabled())
      {
         QuotesPageTracker container = pageTracker();
         container.reload(false);
         quotesSubscription().setPreloaded(true);
         quotesSubscription().setSortRowsEnabled(false);
      }

      refreshIfNeeded(m_ignoreInitialTabIndex);

      if (m_onActivityResultRunnable != null)
         m_onActivityResultRunnable.run();
      restoreCurrentPage();

      QuotesAdapter adapter = getCurrentAdapter();
      adapter.notifyChange();
      super.onResumeGuarded();

      // Without a full login, shared columns are released and the layout's columns and rows are
      // rebuilt before notifying.
      if (!Client.getInstance().isFullyLoggedIn())
      {
         adapter.releaseSharedIfActive(false);
         ColumnFactory.findSharedLayout(adapter.getPage(), layoutType()).rebuildAllColumns();
         adapter.rebuildRows();
         adapter.notifyChange();
      }
      adapter.onResumed();
      checkDataAvailability();
      if (Control.isGlobalPaused())
      {
         MessageUtils.logInfo("BaseQuotesFragment.onResumeGuarded() -> subscribeRows...");
      }
      quotesSubscription().subscribeRows();
      m_rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
      {
         @Override
         public void onLayoutChange(View view,
                                    int left, int top, int right, int bottom,
                                    int oldLeft, int oldTop, int oldRight, int oldBottom)
         {
            getRootView(BaseQuotesFragment.this).removeOnLayoutChangeListener(this);
            quotesSubscription().subscribeRows();
         }
      });
   }

   public void onQuotesAdapterChanged()
   {
      // Posted to the root view, so the current page holder is released after the current message
      // finishes rather than inside the adapter change.
      m_rootView.post(() ->
                      {
                         PageSwiper.PageViewHolder controlHolder = getCurrPageControlHolder();
                         if (controlHolder != null)
                         {
                            controlHolder.onRelease();
                         }
                      });
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      setActivityResult(requestCode, resultCode, data);
   }

   /**
    * OK results for DELAYED_RESULT_REQUEST that carry data are stored for onPostResumeGuarded and
    * go to onActivityResultDelayed. All other results, including cancellations, are stored for the
    * next onResumeGuarded and go to onActivityResultInt. Only the latest result of each kind is
    * kept.
    */
   public void setActivityResult(final int requestCode, final int resultCode,
                                 final Intent data)
   {
      if (resultCode == Activity.RESULT_OK
          && requestCode == RequestCodes.DELAYED_RESULT_REQUEST
          && data != null)
      {
         m_onActivityResultRunnableDelayed = () ->
         {
            m_onActivityResultRunnableDelayed = null;
            onActivityResultDelayed(requestCode, resultCode, data);
         };
      }
      else
         m_onActivityResultRunnable = () ->
         {
            m_onActivityResultRunnable = null;
            onActivityResultInt(requestCode, resultCode, data);
         };
   }

   /**
    * Packs the item together with the record's conidex and assigns a fresh request id. For add
    * rows the contracts array is registered with setMarginState under that id, and the id travels
    * in the counter extra.
    */
   public Intent createOpenContractDetailsIntent(QuotePersistentItem item, Record record, ContractSelectedParcelable[] contracts, boolean forAddRow)
   {
      Intent intent = new Intent(TwsApp.getInstance(), AppServices.getInstance().getContractDetailsActivity());
      intent.putExtra("sab.gt.contractdetails.data", new ContractSelectedParcelable(item
                                                                                   , record.getContractInfo().getConidEx()));

      int requestId = AsyncUiHost.nextRequestId();

      if (forAddRow)
      {
         ContractUiUtils.setMarginState(requestId, contracts);
      }

      intent.putExtra("sab.gt.intent.counter", requestId);
      return intent;
   }
   /**
    * Hook for delayed results; empty in this class.
    */
   public void onActivityResultDelayed(int requestCode, int resultCode, Intent data)
   {
   }

   /**
    * Only OK results of contract or search requests that carry data reach onAddContracts;
    * everything else is ignored.
    */
   public void onActivityResultInt(int requestCode, int resultCode, Intent data)
   {
      if (resultCode == Activity.RESULT_OK)
      {
         if (requestCode == RequestCodes.CONTRACT_REQUEST
             || requestCode == RequestCodes.SEARCH_RESULTS_REQUEST
             )
         {
            if (data != null)
            {
               onAddContracts(data);
            }
         }
      }
   }

   public boolean includeAllContractsInQd()
   {
      return true;
   }

   /**
    * Collects the table's contracts in displayed sort order, leaving out a header row and a
    * trailing add row, and launches details through the current behaviour. For example, 6 items
    * with a header and a trailing add row give contractsSize 6 - 1 = 5, then 4.
    */
   public void openContractDetails(QuotesAdapter adapter, QuotesTableRow row, boolean forAddRow)
   {
      if (row == null)
      {
         MessageUtils.logError("Attempt to open Contract Details for null row");
      }
      QuotePersistentItem item = row.getSource();

      if (item == null)
      {
         MessageUtils.logError("Failed to open Contract Details since row is undefined or fake.");
         return;
      }
      Record record = row.getRecord();
      if (record == null)
      {
         MessageUtils.logError("Attempt to open Contract Details: record is not set into the Row.");
         return;
      }

      int contractsSize = adapter.getItemCount() - (adapter.hasHeaderRow() ? 1 : 0);
      if (((QuotesTableRow) adapter.getRow(contractsSize - 1)).isAddRow())
      {
         contractsSize--;
      }
      // startIndex skips a leading add row; contracts keeps the same indices as the sorted rows.
      final int startIndex = ((QuotesTableRow) adapter.getRow(0)).isAddRow() ? 1 : 0;
      ContractSelectedParcelable[] contracts = new ContractSelectedParcelable[contractsSize];

      for (int i = startIndex; i < contractsSize; i++)
      {
         QuotesTableRow sortedRow = (QuotesTableRow) adapter.getSortedRow(i);
         contracts[i] = new ContractSelectedParcelable(sortedRow.getSource());
      }

      Intent intent = createOpenContractDetailsIntent(item, record, contracts, forAddRow);
      m_behaviour.launchContractDetails(intent);
   }

   public abstract PageSwiper.PageViewHolder getCurrPageControlHolder();

   /**
    * Computed once from the activity's largest screen dimension and cached; a zero value triggers
    * the computation.
    */
   public int getViewportRowsCount()
   {
      if (m_viewportRowsCount == 0)
      {
         m_viewportRowsCount = BaseUIUtil.getQuotesViewportRows(BaseUIUtil.getMaxScreenDimension(activity()), true);
      }

      return m_viewportRowsCount;
   }

   /** The expanded row's data arrived as a table cell (ExpandedRowDataListener hands cells here). */
   @Override
   public abstract void onExpandedRowDataUpdate(app.shared.ui.table.TableCell cell);

   /**
    * The base class ignores addedItem and smooth-scrolls the current page's recycler to the index.
    */
   public void scrollToRowInt(QuotesAdapter adapter, final int index, QuotePersistentItem addedItem)
   {
      PageSwiper.PageViewHolder vh = getCurrPageControlHolder();
      if (vh != null)
      {
         vh.getRecycler().smoothScrollToPosition(index);
      }
   }

   @Override
   public abstract AbstractQuoteTable createQuotesAdapter(QuotePage page, boolean includeFixedColumn);

   @Override
   public abstract PageSwiper.PageViewHolder createPageViewHolder(AbstractQuoteTable adapter);

   @Override
   public abstract QuotesPageTracker pageTracker();
   public abstract String getTitle();
   public abstract PageSwiper pageSwiper();
   public abstract String layoutType();
   public abstract QuotesAdapter getCurrentAdapter();
   @Override
   public abstract void refreshIfNeeded(boolean ignoreInitIndex);
   public abstract void restoreCurrentPage();
   @Override
   public abstract void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab tab);
   public abstract int currentPageIndex();
   @Override
   public abstract Activity activity();

   /**
    * The position is looked up in sort order. Add rows call addRowClicked; other rows call
    * contractRowClicked only when their source's isInstrumentColumn() holds.
    */
   public void onListItemClick(int position, RecyclerView.Adapter adapter)
   {
      QuotesAdapter quotesAdapter = (QuotesAdapter) adapter;
      QuotesTableRow row = (QuotesTableRow) quotesAdapter.getSortedRow(position);
      if (row.isAddRow())
         addRowClicked();
      else if (row.getSource().isInstrumentColumn())
      {
         contractRowClicked(row, quotesAdapter, position);
      }
   }

   public void onAddQuote()
   {
      onAddQuote(null);
   }

   /**
    * Skipped while the fragment has no context. The search allows multiple selection, receives the
    * EVENT_CONTRACT code in its sec-type array and gets the optional conidEx.
    */
   public void onAddQuote(String conidEx)
   {
      Context context = getContext();
      if (context != null)
      {
         Intent intent = app.shared.util.SelectContractIntents.selectContractIntent(context, false, new String[] { SecType.EVENT_CONTRACT.getCode()}, conidEx, OptionsUtils.ComboWebAppStartupMode.MULTIPLE_SELECTION);
         m_behaviour.openContractSearch(intent);
      }
   }

   public DataAvailabilitySelection marketDataAvailabilityStorage()
   {
      return m_dataAvailabilityStorage;
   }

   @Override
   public abstract boolean needMarketDataAvailabilityUpdates();

   @Override
   public void showDataAvailabilityDialog(String fmtCid, KeyValue mdaValue)
   {
      // Each call adds a session. The first call shows dialog 6; later calls refresh the open
      // dialog's message with the combined summary.
      m_dataAvailabilityStorage.addSession(fmtCid, mdaValue);

      if (m_mktDataDialog == null)
      {
         showDialog(6);
      }
      else
         m_mktDataDialog.setMessage(m_dataAvailabilityStorage.buildSessionSummary());
   }

   /**
    * Refreshes the client's session state. For live sessions it then scans the current rows'
    * trading classes, skipping rows without a record or class, and stops at the first class that
    * ContractKey.isRestricted accepts.
    */
   public void checkDataAvailability()
   {
      Boolean mdaValue = null;

      Client.getInstance().updateSessionState();
      if (Client.getInstance().isLiveSession())
      {
         boolean delayed = false;

         for (QuotesTableRow r : (List<QuotesTableRow>) getCurrentAdapter().getRows())
         {
            OrderTicket record = r.record();
            String tc = (record == null) ? null : record.getTradingClass();
            if (tc == null)
               continue;
            if (ContractKey.isRestricted(tc))
            {
               delayed = true;
               mdaValue = Boolean.FALSE;
               break;
            }
            else if (ContractKey.isRestrictedOrSnapshot(tc))
            {
               mdaValue = Boolean.TRUE;
            }
         }
         if (!delayed)
         {
            mdaValue = Boolean.TRUE;
         }
         ContractKey key = ContractKey.DEFAULT;
      }
   }

   @Override
   public void onDataAvailabilitySelected(boolean selected)
   {
      // The selection is applied before clearStorage drops the sessions and removes the dialog.
      m_dataAvailabilityStorage.applyDataAvailability(selected);
      clearStorage();
   }

   @Override
   public void clearStorage()
   {
      // Forgetting the dialog reference makes the next showDataAvailabilityDialog create dialog 6
      // again. The adapter is redrawn to show the applied choice.
      m_dataAvailabilityStorage.clearSessions();
      m_mktDataDialog = null;
      getActivity().removeDialog(6);
      getCurrentAdapter().notifyDataSetChanged();
   }

   @Override
   public String getMdDialogMessage()
   {
      return m_dataAvailabilityStorage.buildSessionSummary().toString();
   }
 
   /**
    * Id 182 builds a progress dialog showing the scanner failure text and the error string from
    * args, so args must be present for it. Id 6 builds the availability dialog and keeps a
    * reference for later message updates. Any other id goes to the base class.
    */
   @Override
   public Dialog onCreateDialog(int id, Bundle args, Activity host)
   {
      Dialog dialog = null;

      switch (id)
      {
         case 182:
         {
            dialog = BaseUIUtil.createProgressDialog(host, id
                  , new TaggedValue(AndroidResources.getString(R.string.SCANNER_REQUEST_FAILED)
                        , args.getString("sab.gt.activity.scanner.rt_errors")
                        , true));
            break;
         }

         case 6:
         {
            m_mktDataDialog = DataAvailabilitySelection.createDataDialog(host, this);
            dialog = m_mktDataDialog;
            break;
         }
         default:
         {
            dialog = super.onCreateDialog(id, args, host);
            break;
         }
      }

      return dialog;
   }

   /**
    * Passes to the edit activity the current page's symbols and its id (or its name when the id is
    * blank), plus the labels and symbol counts of the other editable pages. Read-only pages are
    * skipped, which leaves zero slots at the end of the counts array.
    */
   public void openEditPage(BaseActivity activity)
   {
      List<String> otherPageNames = new ArrayList<>();
      QuotesPageTracker pt = pageTracker();
      int[] otherPageSymCounts = new int[pt.getPages().size() - 1];
      int p = 0;
      for (QuotePage page : (List<QuotePage>) pt.getPages())
      {
         String nameOrId = pt.getPageLabel(page);
         // When the page is not found in the list, its index is looked up by label instead.
         int index = pt.getPages().indexOf(page);
         if(index < 0)
         {
            index = pt.indexOfPageNamed(nameOrId);
         }
         if((index != currentPageIndex()) && !page.isReadOnly())
         {
            String _nameOrId = page.getId();
            // A page's non-blank id is preferred over its label.
            otherPageNames.add(CoreUtils.isNotBlank(_nameOrId) ? _nameOrId : nameOrId);
            otherPageSymCounts[p++] = page.getQuotes().size();
         }
      }

      Intent intent = new Intent(activity, AllowedFeatures.isInternalBuild() ? ImpactQuotesPageEditActivity.class : QuotesPageEditActivity.class);
      final QuotePage pg = getCurrentAdapter().getPage();
      intent.putExtra("sab.gt.form.quotes.quotesPageContent", pg.getSymbols());
      final String nameOrId = pg.getId();
      intent.putExtra("sab.gt.form.quotes.id_or_name", !CoreUtils.isNotBlank(nameOrId) ? pg.getName() : nameOrId); 

      intent.putExtra("sab.gt.form.quotes.quotesOtherPageList",
                      otherPageNames.toArray(new String[otherPageNames.size()]));
      intent.putExtra("sab.gt.form.quotes.quotesOtherPageListSize", otherPageSymCounts);
      if (activity != null)
         activity.startActivityForResult(intent, RequestCodes.PAGE_EDIT_REQUEST);
      else
         MessageUtils.logError("BaseQuotesFragment.openEditPage can't start page edit activity due no ref to activity");
   }

   /**
    * Tracks scroll state so that visibility updates are deferred while a fling settles and applied
    * once scrolling goes idle. visibleRowsFirst and visibleRowsLast hold the current padded
    * window.
    */
   public class VerticalScrollListener extends RecyclerView.OnScrollListener
   {
      public int lastScrollState;
      public boolean flingBlocked;
      public int visibleRowsFirst = 0, visibleRowsLast = 0;

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState)
      {
         lastScrollState = newState;
         boolean smallDatasetOrIdle = (newState == RecyclerView.SCROLL_STATE_IDLE);
         // Only a blocked fling triggers an update on idle; otherwise onScrolled has already kept
         // the window current.
         if (flingBlocked && smallDatasetOrIdle)
         {
            flingBlocked = false;
            if (Control.isGlobalPaused())
            {
               MessageUtils.logInfo("SCROLL_STATE_IDLE -> subscribeRows...");
            }
            updateVisibleRows(recyclerView, false);
         }
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy)
      {
         FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
         int first = layoutManager.getFirstVisibleRow();
         int last = layoutManager.getLastVisibleRow();
         final boolean paused = Control.isGlobalPaused();
         if(paused)
         {
            MessageUtils.logInfo("onScrolled: first=" + first + "; last=" + last + "; lastState=" + lastScrollState + "; flingBlock=" + flingBlocked);
         }
         // While the list is settling, updates are postponed by setting flingBlocked, which
         // onScrollStateChanged honours when the list goes idle.
         if (lastScrollState != RecyclerView.SCROLL_STATE_SETTLING)
         {
            flingBlocked = false;
            updateVisibleRows(recyclerView, false);
         }
         else
            flingBlocked = true;
      }

      /**
       * Layout manager rows are shifted down by one to index the display rows. If nothing forces
       * an update and the visible rows lie inside the current window, only rows whose visibility
       * is still unset get it assigned, and the method returns when none changed. Otherwise the
       * window is rebuilt.
       */
      public void updateVisibleRows(RecyclerView recyclerView, boolean invalidated)
      {
         FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
         final int firstVisibleRow = layoutManager.getFirstVisibleRow() - 1;
         final int lastVisibleRow;
         if (s_simulateShortVisibleQuotesFrame)
            lastVisibleRow = firstVisibleRow;
         else
            lastVisibleRow = layoutManager.getLastVisibleRow() - 1;
         if (MessageUtils.hasExtLog() && SimulationState.isSimulationActive())
            MessageUtils.logInfo(" updateVisibleRows: force=" + invalidated + "; first=" + firstVisibleRow + "; last=" + lastVisibleRow +
                                          "; current: first=" + visibleRowsFirst + "; last=" + this.visibleRowsLast);
         AbstractQuoteTable adapter = (AbstractQuoteTable) recyclerView.getAdapter();
         final List<QuotesTableRow> quoteTableRows;
         if (adapter != null)
         {
            quoteTableRows = adapter.getDisplayRows();
            // Iterates over a copy of the display rows, so changes to the adapter's list do not
            // affect this pass.
            final ArrayList<QuotesTableRow> rows = new ArrayList<>(quoteTableRows);
            final int nrows = rows.size();
            if (!invalidated && firstVisibleRow >= visibleRowsFirst && visibleRowsLast >= lastVisibleRow)
            {
               boolean subscribe = false;
               for (int rowAtPos = firstVisibleRow; rowAtPos <= lastVisibleRow && rowAtPos < nrows; rowAtPos++)
               {
                  QuotesTableRow row = rows.get(rowAtPos);
                  if (row.getVisible() == null)
                  {
                     boolean newVisible = (visibleRowsFirst <= rowAtPos && rowAtPos <= visibleRowsLast);
                     row.setVisible(newVisible);
                     subscribe = true;
                  }
               }
               if (!subscribe)
               {
                  return;
               }
            }
            else
            {
               // For example, with a 20-row viewport and visible rows 30 to 44, the padding is
               // max(5, 10) = 10 and the window is 20 to 54, capped at the item count. Every row
               // inside the window is marked visible and every other row not visible.
               int rowsCount = getViewportRowsCount();
               // extra rows subscribed above and below the visible frame
               int visibleDelta = (s_simulateShortVisibleQuotesFrame) ? 1 : Math.max(MIN_EXTRA_ROWS_TO_SUBSCRIBE, rowsCount / 2);
               int totalRowsCount = adapter.getItemCount();
               visibleRowsFirst = Math.max(0, firstVisibleRow - visibleDelta);
               visibleRowsLast = Math.min(lastVisibleRow + visibleDelta, totalRowsCount);
               MessageUtils.logWithFlag(" updateVisibleRows: new frame: firstVisibleRow=" + visibleRowsFirst
                                                  + "; lastVisibleRow=" + visibleRowsLast + "; viewportRowsCount=" + rowsCount
                                                  + "; extraRowsToSubscribe=" + visibleDelta, true);
               for (int i = 0; i < nrows; i++)
               {
                  QuotesTableRow row = rows.get(i);
                  boolean newVisible = (visibleRowsFirst <= i && i <= visibleRowsLast);
                  row.setVisible(newVisible);
               }
            }

            // subscribeRows runs only when the adapter reports a change; otherwise a warning is
            // logged.
            if (adapter.isDirty())
            {
               quotesSubscription().subscribeRows();
            }
            else
            {
               MessageUtils.logWarning("VScrollListener.updateVisibleRows skipped subscribe since already unsubscribed");
            }
         }
      }
   }

   @Override
   public abstract void showProgressBar();

   @Override
   public abstract void hideProgressBar();
}
