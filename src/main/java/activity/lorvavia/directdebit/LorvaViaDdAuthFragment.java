/*
 * Shows one direct debit parent transaction, with its amount, reference, status, date and
 * description at the top, deny and authorize buttons, and its child transactions in the list
 * inherited from the requests fragment. The request can arrive before or after the view exists. If
 * it comes first, onCreateViewGuarded fills the views through initUI. If it comes later,
 * setRequest refreshes the view itself. A null request keeps the root hidden. Button clicks pass
 * the current request's transaction number to the AuthListener. The list is filled only by
 * setRequest, which calls the superclass setDataItems directly.
 */
package activity.lorvavia.directdebit;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.AndroidResources;
import app.directdebit.ParentTransaction;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;
import utils.DateFormats;

/**
 * An identity key regular fragment
 */
public class LorvaViaDdAuthFragment extends LorvaViaDdRequestsFragment<LorvaViaDdAuthFragment.AuthListener, ParentTransaction>
{
   /**
    * Listener to this fragment
    */
   public interface AuthListener extends LorvaViaDdRequestsFragment.ItemClickListener
   {
      /**
       * A transaction has been denied.
       * 
       * @param transactionNumber The ID of the transaction being denied
       */
      void onDenyClick(long transactionNumber);

      /**
       * A transaction has been authorized.
       * 
       * @param transactionNumber The ID of the transaction being authorized
       */
      void onAuthorizeClick(long transactionNumber);

      /**
       * User has clicked on help button
       */
      void onHelpClick();
   }

   /**
    * Bundle key that createFragment stores the account id under; onCreateViewGuarded reads it back
    * and shows it as the account label.
    */
   private static final String ACCOUNT_ID = "accountId";

   private RecyclerView m_requestRV;

   private View m_updatingPB;

   private TextView m_amountTV;

   private TextView m_bankTV;

   private TextView m_dateTV;

   private TextView m_infoTV;

   private TextView m_descTV;

   private View m_denyBtn;

   private View m_authBtn;

   /**
    * Transaction on display; null until setRequest is called, and while it is null the root view
    * is hidden.
    */
   private ParentTransaction m_request;

   private View m_requestsSeparator;

   private View m_requestsTitle;

   /**
    * Callers outside this class cannot set the list; setRequest feeds it from m_request through
    * the superclass method, so the rows match the shown request.
    */
   @Override
   public void setDataItems(ParentTransaction[] requests, int... initialExpendedPositions)
   {
      throw new UnsupportedOperationException("LorvaViaDdAllRequestsFragment does not support setDataItems(LorvaViaDdRequest[]).");
   }

   /**
    * Create a fragment for the specified account id.
    * 
    * @param accountId the account id to display
    * @return the new fragment
    */
   public static LorvaViaDdAuthFragment createFragment(String accountId)
   {
      LorvaViaDdAuthFragment frag = new LorvaViaDdAuthFragment();
      // The id goes into the arguments Bundle because a Fragment's arguments are restored when the
      // framework recreates it.
      Bundle args = new Bundle();
      args.putString(ACCOUNT_ID, accountId);
      frag.setArguments(args);

      return frag;
   }

   /**
    * Needs every view bound and m_request non-null, so it is called only from onCreateViewGuarded
    * and setRequest after they check both.
    */
   private void initUI()
   {
      int negativeColor = BaseUIUtil.getThemeColor(m_infoTV.getContext(), R.attr.negative);
      int positiveColor = BaseUIUtil.getThemeColor(m_infoTV.getContext(), R.attr.positive);
      int secondaryColor = BaseUIUtil.getThemeColor(m_infoTV.getContext(), R.attr.secondary_text);

      m_amountTV.setText(m_request.getAmountText(positiveColor, secondaryColor));
      m_bankTV.setText(m_request.getReferenceSpan(secondaryColor));
      m_infoTV.setText(m_request.getStatusDisplay(negativeColor, secondaryColor));
      m_dateTV.setText(m_request.getFormattedDate());

      // While the request is selected, the description, buttons and child-list header are hidden
      // and only the progress indicator shows; setRequest also empties the list in this state.
      if(m_request.isSelected())
      {
         m_descTV.setVisibility(View.GONE);
         m_denyBtn.setVisibility(View.GONE);
         m_authBtn.setVisibility(View.GONE);
         // The separator may be missing from the inflated layout, in which case findViewById
         // returned null; the title view is not checked, so it must be present.
         if(m_requestsSeparator != null)
         {
            m_requestsSeparator.setVisibility(View.GONE);
         }
         m_requestsTitle.setVisibility(View.GONE);

         m_updatingPB.setVisibility(View.VISIBLE);
      }
      else
      {
         m_descTV.setVisibility(View.VISIBLE);
         // When authorization is required the text is fixed; otherwise the transaction time is
         // formatted into the string, with bold tags passed as format arguments for Html.fromHtml
         // to render.
         if(m_request.isAuthRequired())
         {
            m_descTV.setText(R.string.LORVAVIA_DIRECTDEBIT_UPDATE_REQUIRED_DESC);
         }
         else
         {
            Spanned desc = Html.fromHtml(AndroidResources.getFormattedString(
               R.string.LORVAVIA_DIRECTDEBIT_UPDATE_POSSIBLE_DESC2,
               DateFormats.formatDateTime(m_request.getTimeMillis()),
               "<b>",
               "</b>"));
            m_descTV.setText(desc);
         }

         // Each button follows its own flag, so both, either or neither may be visible.
         BaseUIUtil.setVisibleOrGone(m_denyBtn, m_request.isAutoApproved());
         BaseUIUtil.setVisibleOrGone(m_authBtn, m_request.isAuthRequired());

         m_updatingPB.setVisibility(View.GONE);
         // The header above the child list only shows when there are child rows. For example, 2
         // children show it and 0 hide it.
         if(m_request.getChildTransactions().length > 0)
         {
            if(m_requestsSeparator != null)
            {
               m_requestsSeparator.setVisibility(View.VISIBLE);
            }
            m_requestsTitle.setVisibility(View.VISIBLE);
         }
         else
         {
            if(m_requestsSeparator != null)
            {
               m_requestsSeparator.setVisibility(View.GONE);
            }
            m_requestsTitle.setVisibility(View.GONE);
         }
      }
   }

   @Override
   public RecyclerView getRecyclerView()
   {
      return m_requestRV;
   }

   @Override
   public int getTitleTextResId()
   {
      // Plural title when the request has children, singular when it has none or no request is
      // set. For example, 3 children give _P and 0 give _S.
      if(m_request != null && m_request.getChildTransactions().length > 0)
      {
         return R.string.LORVAVIA_DIRECTDEBIT_AUTH_TITLE_P;
      }
      else
      {
         return R.string.LORVAVIA_DIRECTDEBIT_AUTH_TITLE_S;
      }
   }

   @Override
   public boolean isItemClickable()
   {
      // Returning false makes the base fragment drop row clicks instead of calling onItemClick.
      return false;
   }

   @Override
   public void onCreateGuarded(Bundle savedInstanceState)
   {
      super.onCreateGuarded(savedInstanceState);
   }

   @Override
   public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
   {
      View root = inflater.inflate(R.layout.lorvavia_directdebit_auth_fragment, group, false);

      m_requestsSeparator = root.findViewById(R.id.requestsSeparator);
      m_requestsTitle = root.findViewById(R.id.requestsTitleTextView);

      m_requestRV = root.findViewById(R.id.requestRecyclerView);
      m_updatingPB = root.findViewById(R.id.updatingProgressBar);
      m_amountTV = root.findViewById(R.id.amountTextView);
      m_bankTV = root.findViewById(R.id.bankTextView);
      m_dateTV = root.findViewById(R.id.dateTextView);
      m_infoTV = root.findViewById(R.id.infoTextView);
      m_descTV = root.findViewById(R.id.descriptionTextView);

      String accountName = getArguments().getString(ACCOUNT_ID);
      TextView accountTV = root.findViewById(R.id.accountTextView);
      accountTV.setText(accountName);

      View v = root.findViewById(R.id.helpButton);
      v.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // The listener can be unset, so clicks before
            // setOnLorvaViaDirectDebitRequestsFragmentListener are ignored.
            if(getListener() != null)
            {
               getListener().onHelpClick();
            }
         }
      });
      // The buttons are bound before initUI runs at the end of this method, because initUI sets
      // their visibility.
      m_denyBtn = root.findViewById(R.id.denyButton);
      m_denyBtn.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // The listener and request are read at click time, so later setRequest or listener
            // changes take effect; the click is ignored if either is null.
            if(getListener() != null && getRequest(LorvaViaDdAuthFragment.this) != null)
            {
               getListener().onDenyClick(getRequest(LorvaViaDdAuthFragment.this).getTransactionNumber());
            }
         }
      });
      m_authBtn = root.findViewById(R.id.authorizeButton);
      m_authBtn.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            if(getListener() != null && getRequest(LorvaViaDdAuthFragment.this) != null)
            {
               getListener().onAuthorizeClick(getRequest(LorvaViaDdAuthFragment.this).getTransactionNumber());
            }
         }
      });

      // When setRequest ran before the view existed, this is where its data is shown.
      if(m_request != null)
      {
         initUI();
      }
      else
      {
         // no request data yet, keep the view hidden until a request is set
         root.setVisibility(View.GONE);
      }

      return root;
   }

   /**
    * @param request
    *           the request to set
    */
   public void setRequest(ParentTransaction request)
   {
      m_request = request;
      View v = getView();
      if(m_request == null)
      {
         if(v != null)
         {
            v.setVisibility(View.GONE);
         }
      }
      else
      {
         // A selected request shows an empty list; otherwise its child transactions become the
         // rows.
         if(m_request.isSelected())
         {
            super.setDataItems(new ParentTransaction[0]);
         }
         else
         {
            super.setDataItems(m_request.getChildTransactions());
         }
         // With no view yet, only the state is stored; onCreateViewGuarded shows it later.
         if(v != null)
         {
            v.setVisibility(View.VISIBLE);
            initUI();
         }
      }

      // The title depends on the child count, so it is refreshed on each call; this is skipped
      // while the fragment is not attached to an activity.
      Activity act = this.getActivity();
      if(act != null)
      {
         act.setTitle(getTitleTextResId());
      }
   }

   /**
    * @return the request for this fragment
    */
   public static ParentTransaction getRequest(LorvaViaDdAuthFragment f)
   {
      return f.m_request;
   }
}
