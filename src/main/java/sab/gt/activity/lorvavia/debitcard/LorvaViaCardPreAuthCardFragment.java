/*
 * Shows one masked debit card with its number, a disable switch, a pre-auth button and, when the
 * spend log tag is enabled, a how-much-can-I-spend section. The host pushes data in through
 * setCard and setBitmapFragment, which may arrive before or after the view exists, so each path
 * refreshes the image on its own. User actions go out only through CardListener. The switch state
 * and setCard meet in updateCardDisabledState, and the listener is called only when the switch
 * differs from the card. The spend section's last amount and timestamp survive recreation through
 * the saved-instance bundle.
 */
package sab.gt.activity.lorvavia.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;

import org.json.JSONException;

import app.cards.HowMuchCanISpendAction;
import app.cards.MaskedCard;
import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;

public class LorvaViaCardPreAuthCardFragment extends LorvaViaBaseFragment implements HowMuchCanISpendAdapter.CardActionListener {

    public interface CardListener {
        void onCheckRequested();
        void onDisableToggled(boolean disable);
        void onPreAuthRequested();
    }

    private static final String CARD_TRANSITION_NAME = "LorvaViaCardPreAuthCardFragment.cardTransitionName";
    private static final String LAST_AMOUNT_KEY = "hmcis.last.amount";
    private static final String LAST_TIMESTAMP_KEY = "hmcis.last.timestamp";

    private BitmapFragment m_bitmapFragment;
    private MaskedCard m_card;
    private ImageView m_cardIV;
    private SwitchCompat m_disableSwitch;
    private TextView m_disabledText;
    private HowMuchCanISpendAdapter m_howMuchCanISpendAdapter;
    private CardListener m_listener;
    private Button m_preAuthButton;
    private TextView m_prnTV;

    public static LorvaViaCardPreAuthCardFragment createFragment() {
        return createFragment(null);
    }

    /**
     * A null transition name is left out of the arguments, so getString later returns null and the
     * image view gets a null transition name.
     */
    public static LorvaViaCardPreAuthCardFragment createFragment(final String cardTransitionName) {
        final LorvaViaCardPreAuthCardFragment result = new LorvaViaCardPreAuthCardFragment();
        final Bundle b = new Bundle();
        if (cardTransitionName != null) {
            b.putString(CARD_TRANSITION_NAME, cardTransitionName);
        }
        result.setArguments(b);
        return result;
    }

    /**
     * Static accessors let the anonymous listeners below read the current field values at click
     * time.
     */
    public static MaskedCard getCard(final LorvaViaCardPreAuthCardFragment fragment) {
        return fragment.m_card;
    }

    public static SwitchCompat getDisableSwitch(final LorvaViaCardPreAuthCardFragment fragment) {
        return fragment.m_disableSwitch;
    }

    public static CardListener getListener(final LorvaViaCardPreAuthCardFragment fragment) {
        return fragment.m_listener;
    }

    /**
     * A new adapter is built each time the view is created. It is seeded from the saved bundle
     * first, and otherwise from this instance's previous adapter, so a view rebuilt without saved
     * state keeps the last amount and timestamp. With neither source it starts with a null amount
     * and timestamp 0.
     */
    private void initHowMuchCanISpend(final View view, final Bundle savedInstanceState) {
        if (HowMuchCanISpendAction.spendLogTag.isEnabled(true)) {
            String amount = null;
            long timestamp = 0;
            if (savedInstanceState != null) {
                amount = savedInstanceState.getString(LAST_AMOUNT_KEY);
                timestamp = savedInstanceState.getLong(LAST_TIMESTAMP_KEY, 0);
            } else if (m_howMuchCanISpendAdapter != null) {
                amount = m_howMuchCanISpendAdapter.getLastAmount();
                timestamp = m_howMuchCanISpendAdapter.getLastTimestamp();
            }
            m_howMuchCanISpendAdapter = new HowMuchCanISpendAdapter(view, amount, timestamp, this);
        }
    }

    /**
     * When the card is disabled, this shows the disabled image, shows the disabled text and turns
     * off pre-auth. setChecked is called only on a mismatch, so the switch listener is not fired
     * needlessly.
     */
    private void updateCardDisabledState() {
        // Without a BitmapFragment the image is left unchanged; setBitmapFragment fills it in
        // later.
        if (m_bitmapFragment != null) {
            m_cardIV.setImageBitmap(m_card.isDisabled() ? m_bitmapFragment.getCardDisabled() :
                    m_bitmapFragment.getCardEnabled());
        }
        BaseUIUtil.setVisible(m_disabledText, m_card.isDisabled());
        m_preAuthButton.setEnabled(!m_card.isDisabled());
        if (m_disableSwitch.isChecked() != m_card.isDisabled()) {
            m_disableSwitch.setChecked(m_card.isDisabled());
        }
    }

    /**
     * Does nothing until both the view and the card exist. setCard and onViewCreatedGuarded each
     * call it, so whichever runs second fills in the number and the disabled state.
     */
    private void updateUI() {
        if (getView() != null) {
            if (m_card != null) {
                m_prnTV.setText(m_card.getMaskedNumber());
                updateCardDisabledState();
            }
        }
    }

    @Override
    public int getTitleTextResId() {
        return R.string.DEBIT_CARD;
    }

    @Override
    public void onCheckClicked() {
        if (m_listener != null) {
            m_listener.onCheckRequested();
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The same isEnabled(true) check picks the layout here and, in initHowMuchCanISpend,
        // decides whether an adapter is built, so the two stay paired.
        final View top = inflater.inflate(
                HowMuchCanISpendAction.spendLogTag.isEnabled(true) ? R.layout.lorvavia_card_preauth_card_fragment : R.layout.lorvavia_card_preauth_card_fragment_original
                , container, false);

        m_cardIV = (ImageView) top.findViewById(R.id.cardImageView);
        // createFragment always sets an arguments bundle, so getArguments is non-null for
        // fragments made through it.
        final String transitionName = getArguments().getString(CARD_TRANSITION_NAME);
        ViewCompat.setTransitionName(m_cardIV, transitionName);

        initHowMuchCanISpend(top, savedInstanceState);

        m_prnTV = (TextView) top.findViewById(R.id.prnTextView);

        m_disabledText = (TextView) top.findViewById(R.id.cardDisabledTextView);

        m_preAuthButton = (Button) top.findViewById(R.id.preAuthButton);
        m_preAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener(LorvaViaCardPreAuthCardFragment.this) != null) {
                    getListener(LorvaViaCardPreAuthCardFragment.this).onPreAuthRequested();
                }
            }
        });

        final View disableRow = top.findViewById(R.id.disableRow);
        m_disableSwitch = disableRow.findViewById(R.id.disableSwitch);
        disableRow.findViewById(R.id.disableRowHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show the hint for disabling the card in a popup below the help icon
                final PopupWindow pw = new PopupWindow(v.getContext(), null, R.attr.popupMenuStyle);
                pw.setFocusable(true);
                // The view is inflated with a null parent because the popup window, not a view
                // group, holds it.
                final TextView textView = (TextView) LayoutInflater.from(container.getContext())
                        .inflate(R.layout.hint_popup, null);
                textView.setText(R.string.LORVAVIA_DEBITCARD_DISBALE_CARD_HINT);
                pw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                pw.setContentView(textView);
                pw.showAsDropDown(v);
            }
        });

        disableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click anywhere on the row flips the switch, which runs the checked-change
                // listener below.
                getDisableSwitch(LorvaViaCardPreAuthCardFragment.this).toggle();
            }
        });
        m_disableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener is called only when the new switch state differs from the card.
                // setChecked from updateCardDisabledState always syncs the switch to the card, so
                // it never triggers this call. The card is not changed here; it keeps its state
                // until the host passes a new one through setCard.
                if (getCard(LorvaViaCardPreAuthCardFragment.this) != null && isChecked != getCard(LorvaViaCardPreAuthCardFragment.this).isDisabled()) {
                    getListener(LorvaViaCardPreAuthCardFragment.this).onDisableToggled(isChecked);
                }
            }
        });

        return top;
    }

    @Override
    public void onDestroyGuarded() {
        if (m_howMuchCanISpendAdapter != null) {
            m_howMuchCanISpendAdapter.destroy();
        }
    }

    /**
     * Results that arrive while the spend section is off are dropped.
     */
    public void onHowMuchCanISpendResult(final HowMuchCanISpendAction.HowMuchCanISpendResult result) {
        if (m_howMuchCanISpendAdapter != null) {
            m_howMuchCanISpendAdapter.setResult(result);
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Nothing is saved without an adapter, so a later restore reads a null amount and
        // timestamp 0.
        if (m_howMuchCanISpendAdapter != null) {
            outState.putString(LAST_AMOUNT_KEY, m_howMuchCanISpendAdapter.getLastAmount());
            outState.putLong(LAST_TIMESTAMP_KEY, m_howMuchCanISpendAdapter.getLastTimestamp());
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Fills the views from a card that was set before the view existed.
        updateUI();
    }

    public void setBitmapFragment(final BitmapFragment fragment) {
        m_bitmapFragment = fragment;
        // When the view and card already exist, the image is set directly, choosing the same
        // disabled or enabled bitmap as updateCardDisabledState. Otherwise the next updateUI call
        // picks it up.
        if (m_cardIV != null && m_card != null) {
            m_cardIV.setImageBitmap(m_card.isDisabled() ? m_bitmapFragment.getCardDisabled() :
                    m_bitmapFragment.getCardEnabled());
        }
    }

    /**
     * May be called before the view exists; the card is kept and shown once onViewCreatedGuarded
     * runs.
     */
    public void setCard(final MaskedCard card) {
        m_card = card;
        updateUI();
    }

    public void setOnLorvaViaCardPreAuthCardFragmentListener(final CardListener l) {
        m_listener = l;
    }
}
