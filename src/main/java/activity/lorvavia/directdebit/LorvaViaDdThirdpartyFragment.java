package activity.lorvavia.directdebit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sab.gt.app.R;
import app.shared.ui.TwsBottomSheetDialogFragment;

/**
 * An identity key bottom sheet fragment
 */
public class LorvaViaDdThirdpartyFragment extends TwsBottomSheetDialogFragment
{
   /**
    * Listener to the fragment
    */
   public interface ThirdpartyListener
   {
      /**
       * Event when action is clicked.
       * 
       * @param fragment This fragment
       */
      void onActionClick(LorvaViaDdThirdpartyFragment fragment);
   }

   private ThirdpartyListener m_listener;

   @Override
   public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View v = inflater.inflate(R.layout.lorvavia_directdebit_thirdparty_dialog, container, false);

      View btn = v.findViewById(R.id.actionButton);
      btn.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Looked up at click time so a listener set after the view was built is still used;
            // with none the click does nothing.
            if(getListener(LorvaViaDdThirdpartyFragment.this) != null)
            {
               getListener(LorvaViaDdThirdpartyFragment.this).onActionClick(LorvaViaDdThirdpartyFragment.this);
            }
         }
      });
      return v;
   }

   /**
    * @param listener the listener to set
    */
   public void setOnLorvaViaDdThirdpartyFragmentListener(ThirdpartyListener listener)
   {
      m_listener = listener;

   }

   /**
    * Static accessor for the listener.
    * 
    * @param f the fragment
    * @return the listener
    */
   public static ThirdpartyListener getListener(LorvaViaDdThirdpartyFragment f)
   {
      return f.m_listener;
   }
}
