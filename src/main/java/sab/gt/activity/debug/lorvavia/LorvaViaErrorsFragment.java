/*
 * Debug fragment listing LorvaVia errors in a RecyclerView filled by LorvaViaErrorsAdapter. Each
 * clicked item is cast to LorvaViaErrorDescriber and passed to the listener set through
 * setOnLorvaViaErrorsFragmentListener, which the errors controller provides. The fragment saves
 * and restores no state of its own.
 */
package sab.gt.activity.debug.lorvavia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import lorvavia.ui.LorvaViaErrorsAdapter;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.alvonor.lorvavia.LorvaViaErrorDescriber;
import app.shared.ui.SelectionAdapter;

public class LorvaViaErrorsFragment extends LorvaViaBaseFragment {
   /** Interface that notifies errors list layout clicks. */
   public interface LorvaViaErrorsListener {
      void onErrorSelected(LorvaViaErrorDescriber error);
   }

   // fields:
   private LorvaViaErrorsListener m_listener;

   /**
    * Lets the anonymous click listener read the current listener at click time, so a listener set
    * after the view was built still receives clicks.
    */
   public static LorvaViaErrorsListener getListener(LorvaViaErrorsFragment instanceIsNotNull) {
      return instanceIsNotNull.m_listener;
   }

   @Override public void onCreateGuarded(Bundle savedInstanceState) {
      /* nothing */
   }

   /**
    * Clicks reach the controller only after setOnLorvaViaErrorsFragmentListener has run; until then
    * they are dropped.
    */
   @Override public View onCreateViewGuarded(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.lorvavia_errors_fragment, container, false);

      RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.errorsRecyclerView);
      // Marks the RecyclerView's own size as independent of adapter contents, so item changes do
      // not force it to be re-measured.
      recyclerView.setHasFixedSize(true);

      SelectionAdapter adapter = new LorvaViaErrorsAdapter(getActivity());
      recyclerView.setAdapter(adapter);

      adapter.setItemClickListener(new SelectionAdapter.OnItemClickListener() {
         @Override public void onItemClicked(SelectionAdapter adapter, Object item, View view) {
            // Items from this adapter are treated as LorvaViaErrorDescriber.
            handleItemClick(adapter, (LorvaViaErrorDescriber) item, view);
         }

         public void handleItemClick(SelectionAdapter adapter, LorvaViaErrorDescriber error, View view) {
            // With no listener set, the click is dropped.
            if (getListener(LorvaViaErrorsFragment.this) != null) {
               getListener(LorvaViaErrorsFragment.this).onErrorSelected(error);
            }
         }
      });

      return view;
   }

   /**
    * Replaces any earlier listener; passing null stops clicks from being forwarded.
    */
   public void setOnLorvaViaErrorsFragmentListener(LorvaViaErrorsListener listener) {
      m_listener = listener;
   }
}
