/*
 * Lists direct debit accounts in a vertical, divided RecyclerView and passes the tapped account to
 * a ConfigListener. Accounts given before attach are kept and handed to the adapter built in
 * onAttachGuarded. Accounts given after that go straight to the adapter.
 */
package activity.lorvavia.directdebit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.directdebit.DirectDebitAccount;
import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.shared.ui.SelectionAdapter;

/**
 * An identity key regular fragment
 */
public class LorvaViaDdConfigFragment extends LorvaViaBaseFragment
{

   /**
    * Listener to this fragment
    */
   public interface ConfigListener
   {
      /**
       * An account has been selected
       * 
       * @param account the selected account
       * @param v view invoking the clicks
       */
      void onAccountSelected(DirectDebitAccount account, View v);
   }
   /**
    * Built once, on the first attach, and kept if the fragment is attached again.
    */
   private AccountAdapter m_accountAdapter;

   /**
    * Last accounts passed in, kept so an adapter created at attach time can start with them.
    */
   private DirectDebitAccount[] m_accounts;

   private ConfigListener m_listener;

   /**
    * Static accessor for the listener.
    * 
    * @param f the fragment
    * @return the listener
    */
   public static ConfigListener getListener(LorvaViaDdConfigFragment f)
   {
      return f.m_listener;
   }

   @Override
   public int getTitleTextResId()
   {
      return R.string.LORVAVIA_DIRECTDEBIT_CONFIG_TITLE;
   }

   @Override
   public void onAttachGuarded(Context context)
   {
      super.onAttachGuarded(context);
      if(m_accountAdapter == null)
      {
         // Uses the empty-adapter constructor when no accounts have arrived yet.
         m_accountAdapter = (m_accounts != null ? new AccountAdapter(context, m_accounts) : new AccountAdapter(context));
         m_accountAdapter.setItemClickListener(new SelectionAdapter.OnItemClickListener()
         {
            @Override
            public void onItemClicked(SelectionAdapter adapter, Object item, View view)
            {
               DirectDebitAccount acct = (DirectDebitAccount)item;
               // The listener is looked up at click time; the click is ignored if it is unset or
               // the item is null.
               if(getListener(LorvaViaDdConfigFragment.this) != null && acct != null)
               {
                  getListener(LorvaViaDdConfigFragment.this).onAccountSelected(acct, view);
               }
            }
         });
      }
   }

   @Override
   public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
   {
      View root = inflater.inflate(R.layout.lorvavia_directdebit_config_fragment, group, false);

      RecyclerView recyclerView = root.findViewById(R.id.accountRecyclerView);
      recyclerView.setHasFixedSize(true);
      // use a linear layout manager
      final LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
      recyclerView.setLayoutManager(layoutManager);
      // The adapter exists here because a fragment is attached before its view is created.
      recyclerView.setAdapter(m_accountAdapter);

      DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(group.getContext(), layoutManager.getOrientation());
      recyclerView.addItemDecoration(dividerItemDecoration);

      return root;
   }

   /**
    * @param accounts the accounts to set
    */
   public void setAccounts(DirectDebitAccount[] accounts)
   {
      m_accounts = accounts;
      // Before attach there is no adapter, and the stored array is used when one is created.
      if(m_accountAdapter != null)
      {
         m_accountAdapter.setAccountArray(accounts);
      }
   }

   /**
    * @param listener the listener to set
    */
   public void setOnLorvaViaDirectDebitConfigFragmentListener(ConfigListener listener)
   {
      m_listener = listener;
   }
}
