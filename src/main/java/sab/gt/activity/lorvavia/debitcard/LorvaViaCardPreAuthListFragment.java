/*
 * Shows the card list together with optional buttons for direct debit, deposit check and check
 * history, and forwards each click to a Listener. The arguments from createFragment decide which
 * buttons appear. Cards and the bitmap fragment can be set before or after attach: before attach
 * they are stored and handed to the adapter built in onAttachGuarded, after attach they go
 * straight to that adapter. onCreateViewGuarded relies on the adapter already existing, since it
 * gives it to the RecyclerView.
 */
package sab.gt.activity.lorvavia.debitcard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.cards.MaskedCard;

import java.util.Arrays;
import java.util.List;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.shared.ui.SelectionAdapter;
import app.shared.util.BaseUIUtil;

public class LorvaViaCardPreAuthListFragment extends LorvaViaBaseFragment
{
    private static final String HAS_CHECK_DEPOSIT = "LorvaViaCardPreAuthListFragment.isCheckDeposit";
    private static final String HAS_DIRECTDEBIT   = "LorvaViaCardPreAuthListFragment.isDirectDebit";
    private static final String HAS_CHECK_HISTORY = "LorvaViaCardPreAuthListFragment.isCheckHistory";

    /**
     * The list, card and history clicks all go through openDirectDebit (with type 1 or 2) or
     * onCardClicked. The deposit check button uses openDepositCheck.
     */
    public interface Listener
    {
        public void openDirectDebit(int type);
        public void openDepositCheck();
        public void onCardClicked(@NonNull MaskedCard card, View clickedView);
    }

    /**
     * Used only until the adapter exists; after that setCards passes the cards straight to the
     * adapter.
     */
    private List<MaskedCard> m_cardList;
    private Listener         m_listener;
    private CardsAdapter     m_cardAdapter;
    private BitmapFragment   m_bitmapFragment;

    public void setCards(List<MaskedCard> cards)
    {
        if(m_cardAdapter != null)
        {
            m_cardAdapter.setCards(cards);
        }
        else
        {
            m_cardList = cards;
        }
    }

    /**
     * Arrays.asList wraps the array without copying it, so changes made to the elements later,
     * such as the disabled flag, show up in this list.
     */
    public void setCards(MaskedCard[] cards)
    {
        setCards(Arrays.asList(cards));
    }

    /**
     * Returns null when no listener has been set, so every click handler checks before calling it.
     */
    public static Listener getListener(LorvaViaCardPreAuthListFragment v)
    {
        return v.m_listener;
    }

    static public LorvaViaCardPreAuthListFragment createFragment(
                    boolean showDirectDebit, boolean showCheckDeposit, boolean showHistory, int filterText)
    {
        LorvaViaCardPreAuthListFragment fragment = new LorvaViaCardPreAuthListFragment();
        // filterText goes into the base fragment's bundle. The controller passes a title string
        // resource here.
        Bundle args = LorvaViaBaseFragment.createBundle(filterText);
        args.putBoolean(HAS_DIRECTDEBIT, showDirectDebit);
        args.putBoolean(HAS_CHECK_DEPOSIT, showCheckDeposit);
        args.putBoolean(HAS_CHECK_HISTORY, showHistory);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Hides each panel whose option is off. Otherwise it shows the panel and attaches a click
     * handler, with type 1 for direct debit and 2 for deposit history.
     */
    private void initTransactionTypeSelectionPanels(final View directDebitView, final View depositHistoryView,
                    final boolean isDirectDebitAllowed, final boolean isCheckHistory)
    {
        if(isDirectDebitAllowed)
        {
            directDebitView.setVisibility(View.VISIBLE);
            // 1: direct debit
            directDebitView.setOnClickListener(new TransactionTypeClickListener(1));
        }
        else
        {
            directDebitView.setVisibility(View.GONE);
        }
        
        if(isCheckHistory)
        {
            depositHistoryView.setVisibility(View.VISIBLE);
            // 2: deposit history
            depositHistoryView.setOnClickListener(
                            new TransactionTypeClickListener(2));
        }
        else
        {
            depositHistoryView.setVisibility(View.GONE);       
        }
    }
    
    /**
     * Sends its action type to openDirectDebit whatever the type is, so deposit history (2) also
     * goes through that callback.
     */
    public class TransactionTypeClickListener implements View.OnClickListener
    {

        public final int actionType;

        public TransactionTypeClickListener(int actionType)
        {
            this.actionType = actionType;
        }

        @Override
        public void onClick(View v)
        {
            if(getListener(LorvaViaCardPreAuthListFragment.this) != null)
            {
                getListener(LorvaViaCardPreAuthListFragment.this)
                                .openDirectDebit(actionType);
            }
        }
        
    };

    /**
     * Does nothing before attach or when the adapter does not find the card (NO_POSITION).
     * Otherwise only that row is redrawn.
     */
    public void notifyCardItemChange(MaskedCard changedCard)
    {
        if(m_cardAdapter != null)
        {
            final int cnt = m_cardAdapter.indexOfCard(changedCard);
            if(cnt != RecyclerView.NO_POSITION)
            {
                m_cardAdapter.notifyItemChanged(cnt);
            }
        }
    }
    
    /**
     * Builds a new adapter on each attach, with the stored cards if setCards came first and with
     * the two-argument constructor otherwise. Row clicks cast the item data to MaskedCard.
     */
    @Override
   public void onAttachGuarded(Context context)
   {
        super.onAttachGuarded(context);
        if(m_cardList == null)
        {
            m_cardAdapter = new CardsAdapter(context, m_bitmapFragment);
        }
        else
        {
            m_cardAdapter = new CardsAdapter(context, m_cardList, m_bitmapFragment);
        }
        m_cardAdapter.setItemClickListener(new SelectionAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClicked(SelectionAdapter adapter, Object data, View view)
            {
                handleItemClick(adapter, (MaskedCard) data, view);
            }

            public void handleItemClick(SelectionAdapter adapter, MaskedCard card, View view)
            {//adapter is not used
                if(getListener(LorvaViaCardPreAuthListFragment.this) != null)
                {
                    getListener(LorvaViaCardPreAuthListFragment.this)
                                    .onCardClicked(card, view);
                }
            }
        });
   }

    @Override
   public View onCreateViewGuarded(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
   {
       final View rootView = inflater.inflate(R.layout.lorvavia_card_preauth_list_fragment, container, false);
       final View directDebitView = rootView.findViewById(R.id.directDebitButton);
       final View depositHistoryView = rootView.findViewById(R.id.depositHistoryButton);
       // The three flags come from createFragment's bundle, so getArguments() must be set.
       final boolean isDirectDebitAllowed = getArguments().getBoolean(HAS_DIRECTDEBIT);
       final boolean isCheckDeposit = getArguments().getBoolean(HAS_CHECK_DEPOSIT);
       final boolean isCheckHistory = getArguments().getBoolean(HAS_CHECK_HISTORY);
       final View checkDepositButton = rootView.findViewById(R.id.depositCheckButton);
       if (isCheckDeposit)
       {
           checkDepositButton.setOnClickListener(new View.OnClickListener()
           {
               @Override
               public void onClick(View v)
               {
                   if(getListener(LorvaViaCardPreAuthListFragment.this) != null)
                   {
                       getListener(LorvaViaCardPreAuthListFragment.this)
                                       .openDepositCheck();
                   }
               }
           });
       }
       else
       {
           checkDepositButton.setVisibility(View.GONE);
       }
       initTransactionTypeSelectionPanels(directDebitView, depositHistoryView, isDirectDebitAllowed, isCheckHistory);
       // The cards header and its separator are shown only when at least one option is on. With
       // all three flags false, only the card list is visible.
       boolean hasAnyTransactionType = (isDirectDebitAllowed || isCheckDeposit || isCheckHistory);
       final View header = rootView.findViewById(R.id.cardsHeader);
       final View headerSeparator = rootView.findViewById(R.id.cardsHeaderSeparator);
       BaseUIUtil.setVisibleOrGone(header, hasAnyTransactionType);
       BaseUIUtil.setVisibleOrGone(headerSeparator, hasAnyTransactionType);
       final RecyclerView cardsRecyclerView = rootView.findViewById(R.id.cardsRecyclerView);
       cardsRecyclerView.setHasFixedSize(true);
       cardsRecyclerView.setAdapter(m_cardAdapter);
       return rootView;
   }

    /**
     * Stored so that an adapter built on a later attach gets it as well, and passed on at once if
     * the adapter already exists.
     */
    public void setBitmapFragment(final BitmapFragment fragment)
    {
        m_bitmapFragment = fragment;
        if(m_cardAdapter != null)
        {
            m_cardAdapter.setFragment(m_bitmapFragment);
        }
    }

    public void setOnLorvaViaCardPreAuthListListener(Listener listener)
    {
        this.m_listener = listener;
    }
}
