package activity.lorvavia.directdebit;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.directdebit.DirectDebitItem;
import org.json.JSONException;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import app.shared.ui.SelectionAdapter;
import app.shared.ui.table.DividerItemDecoration2;

/**
 * An identity key regular fragment
 * 
 * @param <L> Listener to this fragment
 * @param <D> Data item
 */
public abstract class LorvaViaDdRequestsFragment<L extends LorvaViaDdRequestsFragment.ItemClickListener, D extends DirectDebitItem> extends LorvaViaBaseFragment
{
   /**
    * Listener to this fragment
    */
   public interface ItemClickListener
   {
      /**
       * An item has been selected
       * 
       * @param item the selected item
       * @param v view invoking the clicks
       */
      void onItemClick(DirectDebitItem item, View v);
   }

   private static final String ENROLL_DISMISSED = "LorvaViaDdRequestsFragment.enrollDismissed";

   private RequestAdapter m_dataItemAdapter;

   private D[] m_dataItems;

   /**
    * Whether enrollment has been dismissed, <code>null</code> until the fragment is created
    */
   private Boolean m_isEnrollDismissed;

   private L m_listener;

   private int[] m_initialExpandedPositions;

   /**
    * Create roots of the tree based on the items; subclasses may add extra ones.
    * 
    * @param dataItems the array of explicit data items
    * @param isEnrollDismissed whether enrollment has been dismissed
    * @return the roots
    */
   public DirectDebitItem[] createRootData(D[] dataItems, boolean isEnrollDismissed)
   {
      // The default roots are the items themselves; the enrollment flag is available for overrides
      // that add extra roots.
      return dataItems;
   }

   /**
    * @return positions of elements currently selected/expanded, <code>null</code> if adapter not ready.
    */
   public int[] getExpandedPositions()
   {
      return m_dataItemAdapter != null ? m_dataItemAdapter.getSelectedPositions() : null;
   }

   public abstract RecyclerView getRecyclerView();

   /**
    * Whether the item is clickable to trigger ItemClickListener
    * 
    * @return whether the item is clickable
    */
   public abstract boolean isItemClickable();

   /**
    * @return the listener
    */
   public L getListener()
   {
      return m_listener;
   }

   /**
    * Tell the internal adapter to notify registered observers to refresh the layout of the referenced item.
    * 
    * @param item The item to notify
    */
   public void notifyDataItemChanged(DirectDebitItem item)
   {
      if(m_dataItemAdapter != null)
      {
         int pos = m_dataItemAdapter.indexOfItem(item);
         // Items not in the adapter (index -1) are ignored rather than notifying a wrong position.
         if(pos != -1)
         {
            m_dataItemAdapter.notifyItemChanged(pos);
         }
      }
   }

   @Override
   public void onAttachGuarded(Context context)
   {
      super.onAttachGuarded(context);

      // A new adapter is created on each attach and dropped in onDetach, so it exists only while
      // attached.
      m_dataItemAdapter = new RequestAdapter(getLayoutInflater());
      m_dataItemAdapter.setItemClickListener(new SelectionAdapter.OnItemClickListener()
      {
         @Override
         public void onItemClicked(SelectionAdapter adapter, Object item, View view)
         {
            DirectDebitItem dataItem = (DirectDebitItem)item;
            if(getItemClickListener(LorvaViaDdRequestsFragment.this) != null && isItemClickable())
            {
               getItemClickListener(LorvaViaDdRequestsFragment.this).onItemClick(dataItem, view);
            }
         }
      });
      m_dataItemAdapter.setActionListener(new RequestAdapter.RequestActionListener()
      {
         @Override
         public void onAction()
         {
            // Any adapter action marks enrollment dismissed; the flag is saved in
            // onSaveInstanceGuarded and used on the next createRootData.
            setEnrollDismissed(LorvaViaDdRequestsFragment.this, true);
         }
      });
   }

   @Override
   public void onCreateGuarded(Bundle savedInstanceState)
   {
      super.onCreateGuarded(savedInstanceState);
      // The dismissed flag is non-null from here on, which is what setDataItems checks to decide
      // between applying and deferring items.
      if(savedInstanceState != null)
      {
         m_isEnrollDismissed = savedInstanceState.getBoolean(ENROLL_DISMISSED);
      }
      else
      {
         m_isEnrollDismissed = false;
      }
      // Items set before creation were deferred; they are applied once and cleared so they are not
      // applied again.
      if(m_dataItems != null)
      {
         m_dataItemAdapter.setItemsArray(createRootData(m_dataItems, m_isEnrollDismissed), m_initialExpandedPositions);

         m_dataItems = null;
         m_initialExpandedPositions = null;
      }
   }

   @Override
   public void onDestroyViewGuarded()
   {
      super.onDestroyViewGuarded();
      RecyclerView v = getRecyclerView();
      // Detaching the adapter lets the adapter, which outlives the view until onDetach, drop its
      // reference to the destroyed RecyclerView.
      v.setAdapter(null);
   }

   @Override
   public void onDetach()
   {
      super.onDetach();
      m_dataItemAdapter = null;
   }

   @Override
   public void onSaveInstanceGuarded(Bundle outState)
   {
      super.onSaveInstanceGuarded(outState);
      outState.putBoolean(ENROLL_DISMISSED, m_isEnrollDismissed);
   }

   @Override
   public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException
   {
      super.onViewCreatedGuarded(view, savedInstanceState);

      RecyclerView recyclerView = getRecyclerView();
      recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
      recyclerView.setLayoutManager(layoutManager);
      recyclerView.setAdapter(m_dataItemAdapter);

      DividerItemDecoration2 dividerItemDecoration = new DividerItemDecoration2(recyclerView.getContext());
      recyclerView.addItemDecoration(dividerItemDecoration);

      // enable swipe
      SelectionAdapter.SwipeCallback callback = new SelectionAdapter.SwipeCallback();
      new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
   }

   /**
    * @param dataItems the dataItems to set
    * @param initialExpandedPositions maybe <code>null</code> if no expanded items to be specified.
    */
   public void setDataItems(D[] dataItems, int... initialExpandedPositions)
   {
      // Items apply immediately only after onCreateGuarded (flag set) and while attached;
      // otherwise the latest call is kept and replaces any earlier deferred one.
      if(m_isEnrollDismissed != null && m_dataItemAdapter != null)
      {
         m_dataItemAdapter.setItemsArray(createRootData(dataItems,m_isEnrollDismissed), initialExpandedPositions);
      }
      else
      {
         m_dataItems = dataItems;
         m_initialExpandedPositions = initialExpandedPositions;
      }
   }

   /**
    * @param listener the listener to set
    */
   public void setOnLorvaViaDirectDebitRequestsFragmentListener(L listener)
   {
      m_listener = listener;
   }

   /**
    * Static accessor for the enroll dismissed state.
    * 
    * @param f fragment
    * @param isEnrollDismissed whether enrollment is dismissed
    */
   public static void setEnrollDismissed(LorvaViaDdRequestsFragment<?, ?> f, Boolean isEnrollDismissed)
   {
      f.m_isEnrollDismissed = isEnrollDismissed;
   }

   /**
    * Static accessor for the listener.
    * 
    * @param f the fragment
    * @return the listener
    */
   public static ItemClickListener getItemClickListener(LorvaViaDdRequestsFragment f)
   {
      return f.m_listener;
   }
}
