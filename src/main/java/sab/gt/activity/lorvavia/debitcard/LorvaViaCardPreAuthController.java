/*
 * Runs the debit card screens inside a host fragment. It shows either a list of cards or one
 * card's detail fragment, and it drives the balance check ("how much can i spend"), the
 * pre-authorization and the disable/enable flows through PIN requests to the model. On a fresh
 * start the constructor takes the cards from the model and picks the first screen. On a rebuild it
 * restores the cards from the saved bundle and re-attaches itself to the child fragments it finds
 * by tag. Model results come back through the MerchantCardListener callbacks, which are registered
 * in refreshUi and cleared in onPauseInternal; hmcisBackstackId holds the back stack entry to pop
 * once a balance result arrives.
 */
package sab.gt.activity.lorvavia.debitcard;

import AlvoVik.PaymentType;

import app.cards.HowMuchCanISpendAction;
import app.cards.MaskedCard;
import app.cards.MerchantCardAction;
import app.cards.MerchantInfo;
import app.cards.PaymentInfo;
import app.cards.UpdateMerchantsAction;
import app.compat.AndroidResources;
import app.config.AppServices;
import app.alvonor.lorvavia.LorvaViaLabel;
import app.lorvavia.LorvaViaModel;
import app.key.KeyLabel;
import control.AllowedFeatures;
import lorvavia.LorvaViaPlatformAccessor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.transition.Slide;
import android.transition.TransitionInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.activity.lorvavia.depositcheck.LorvaViaCheckActivity;
import activity.lorvavia.directdebit.LorvaViaDdActivity;
import sab.gt.app.R;

import utils.TimeUtil;

/**
 * Acts as the listener for the list, card and amount fragments and for the model's merchant and
 * card results, so every user action and server result of this flow ends up in one of its methods.
 */
public class LorvaViaCardPreAuthController extends LorvaViaBaseCardController<MerchantCardAction>
        implements LorvaViaCardPreAuthListFragment.Listener,
        LorvaViaCardPreAuthCardFragment.CardListener,
        MerchantCardAction.MerchantCardListener,
        LorvaViaCardPreAuthSelectAmountFragment.AmountSelectionListener
{
    /**
     * Chooses which extra banking options the screen may offer. Both constants enable all three
     * options and differ only in showInfo, which is passed on to the direct debit and deposit
     * check activities. The constructor takes showInfo as its last argument, unlike the order in
     * which the fields are declared.
     */
    public enum LorvaViaCardPreAuthMode
    {
        FULL_MODE(true, true, true, false),
        LEAF_MODE(true, true, true, true);
        private final boolean m_showInfo;
        final boolean m_hasCheckDeposit;
        final boolean m_hasCheckHistory;
        final boolean m_hasDirectDebit;


        LorvaViaCardPreAuthMode(boolean hasCheckDeposit, boolean hasCheckHistory, boolean hasDirectDebit, boolean showInfo) 
        {
            m_hasCheckDeposit = hasCheckDeposit;
            m_hasCheckHistory = hasCheckHistory;
            m_hasDirectDebit = hasDirectDebit;
            m_showInfo = showInfo;
        }
        
        static public boolean isShowInfo(LorvaViaCardPreAuthMode m)
        {
            return m.m_showInfo;
        }
        public boolean hasCheckDeposit()
        {
            return m_hasCheckDeposit;
        }
        public boolean hasCheckHistory()
        {
            return m_hasCheckHistory;
        }
        public boolean hasDirectDebit()
        {
            return m_hasDirectDebit;
        }
    }

    /**
     * These are null until they are created or found again by tag in the constructor, so code that
     * reads them either checks for null or runs only after that fragment has been shown.
     */
    public LorvaViaCardPreAuthListFragment listFragment;
    public LorvaViaCardPreAuthCardFragment cardFragment;
    public LorvaViaCardPreAuthSelectAmountFragment selectAmountFragment;
    public BitmapFragment bitmapFragment;
    /**
     * Fixed when the controller is built, from the model or from saved state. onDisableSuccess
     * changes the disabled flag of its elements in place.
     */
    public final MaskedCard[] cards;

    /**
     * Bundle keys for the constructor arguments and the saved state. RPN and PREAUTH_MODE are
     * written by buildArguments.
     */
    private final static String RPN              = "LorvaViaCardPreAuthController.rpn";
    private final static String CARDS            = "LorvaViaCardPreAuthController.cards";
    private final static String HMCIS_BACKSTACKID = "LorvaViaCardPreAuthController.hmcisBackstackId";
    private final static String PREAUTH_MODE     = "LorvaViaCardPreAuthController.preAuthMode";
    
    public final LorvaViaCardPreAuthMode mode;

    // backstack id where 'how much can i spend' response arrived in case of errors
    public int hmcisBackstackId = -1;

    /**
     * Builds the controller. getCards() or the saved state must supply the cards before any
     * fragment is set up, because setupListFragment and selectInitialScreen read the cards array.
     */
    public LorvaViaCardPreAuthController(Bundle savedInstanceState, LorvaViaHostFragment hostFragment, int containerId, Bundle args)
    {
        super(savedInstanceState, hostFragment, containerId, args);
        log.debug("LorvaViaCardPreAuthController<>");
        final FragmentManager childManager = getChildManager();
        // The bitmap fragment is looked up by tag first, so the retained instance survives
        // recreation. Without that lookup a second headless copy would be added and the list and
        // card fragments would share different instances.
        bitmapFragment = (BitmapFragment)childManager.findFragmentByTag("bitmap");
        if(bitmapFragment == null) {
            bitmapFragment = new BitmapFragment();
            bitmapFragment.setRetainInstance(true);
            childManager.beginTransaction().add(bitmapFragment, "bitmap").commit();
        }
        // The mode is stored as its ordinal, so reordering the enum constants changes what saved
        // arguments mean. When the key is missing the mode is FULL_MODE.
        mode = LorvaViaCardPreAuthMode.values()[args.getInt(PREAUTH_MODE, LorvaViaCardPreAuthMode.FULL_MODE.ordinal())];
        // full init? (call of new Activity)
        if(savedInstanceState == null)
        {
            cards = getModel().getCards();
            String rpn = args.getString(RPN, null);
            selectInitialScreen(rpn, mode);
            getTwsToolbar().getTitleView().setVisibility(View.VISIBLE);
            hmcisBackstackId = -1;
        }
        else // only a rebuild? (maybe in-Activity)
        {
            Parcelable[] parcelables = savedInstanceState.getParcelableArray(CARDS);
            // getParcelableArray returns a Parcelable[], so the elements are copied into a
            // properly typed MaskedCard array instead of casting the array itself.
            cards = MaskedCard.CREATOR.newArray(parcelables.length);
            System.arraycopy(parcelables, 0, cards, 0, parcelables.length);
            hmcisBackstackId = savedInstanceState.getInt(HMCIS_BACKSTACKID, -1);
            // Fragments that the FragmentManager restores lose the listeners and references set in
            // code, so each one found by tag is wired up again here.
            listFragment   = (LorvaViaCardPreAuthListFragment) childManager.findFragmentByTag("list");
            if(listFragment != null) {
                setupListFragment();
            }
            cardFragment = (LorvaViaCardPreAuthCardFragment) childManager.findFragmentByTag("card");
            if(cardFragment != null) {
                initCardFragment(cardFragment);
            }
            selectAmountFragment = (LorvaViaCardPreAuthSelectAmountFragment) childManager.findFragmentByTag("select_amount");
            if(selectAmountFragment != null) {
                selectAmountFragment.setOnLorvaViaCardPreAuthSelectAmountFragmentListener(this);
            }
        }
    }

    /**
     * A null rpn is left out of the bundle, so args.getString returns null and selectInitialScreen
     * falls back to its feature checks.
     */
    static public Bundle buildArguments(String rpn, LorvaViaCardPreAuthMode preAuthMode)
    {
        final Bundle args = new Bundle();
        if(rpn != null) {
            args.putString(RPN, rpn);
        }
        args.putInt(PREAUTH_MODE, preAuthMode.ordinal());
        return args;
    }

    
    /**
     * Opens the card screen for the card whose number equals rpn. Otherwise it opens the only card
     * when there are no other banking options. In every other case it opens the list. For example,
     * one card with all three options off goes straight to the card screen, while two cards, or
     * one card with direct debit allowed, give the list.
     */
    public final void selectInitialScreen(String rpn, LorvaViaCardPreAuthMode mode)
    {
        MaskedCard myCard = null;
        if(rpn != null) {
            for(MaskedCard card : cards) {
                if(rpn.equals(card.getNumber())) {
                    myCard = card;
                    break;
                }
            }
        }
        if(myCard == null)
        {
            final LorvaViaPlatformAccessor accessor = new LorvaViaPlatformAccessor(AppServices.instance().getPlatform());
            final boolean isDirectDebit = AllowedFeatures.isLorvaViaDirectDebitAllowed(
                            LorvaViaModel.isDebugMode(), accessor) && mode.hasDirectDebit();
            final boolean isDepositCheck = AllowedFeatures.isLorvaViaDepositCheckAllowed(
                            LorvaViaModel.isDebugMode(), accessor) && mode.hasCheckDeposit();
            // Check history is gated by the deposit check permission as well, combined with the
            // mode's own history flag.
            final boolean isCheckHistory = AllowedFeatures.isLorvaViaDepositCheckAllowed(
                            LorvaViaModel.isDebugMode(), accessor) && mode.hasCheckHistory();
            // without other banking options a single card is opened directly
            if(!isDirectDebit && !isDepositCheck && !isCheckHistory && cards.length == 1)
            {
                myCard = cards[0];
            }
        }
        if(myCard != null) {
            setCard(myCard);
            cardFragment = LorvaViaCardPreAuthCardFragment.createFragment();
            initCardFragment(cardFragment);
            // The card screen is added without a back stack entry, so it is the root screen of the
            // container.
            getChildManager().beginTransaction().add(getContainerId(), cardFragment, "card").commit();
        } else {
            final LorvaViaPlatformAccessor accessor = new LorvaViaPlatformAccessor(AppServices.instance().getPlatform());
            final boolean isDirectDebit = AllowedFeatures.isLorvaViaDirectDebitAllowed(
                            LorvaViaModel.isDebugMode(), accessor) && mode.hasDirectDebit();
            final boolean isDepositCheck = AllowedFeatures.isLorvaViaDepositCheckAllowed(
                            LorvaViaModel.isDebugMode(), accessor) && mode.hasCheckDeposit();
            final boolean isCheckHistory = AllowedFeatures.isLorvaViaDepositCheckAllowed(
                            LorvaViaModel.isDebugMode(), accessor) && mode.hasCheckHistory();

            // The title is DEBIT_CARDS only when neither direct debit nor deposit check is
            // offered. Check history alone does not change it.
            final int filter = !isDirectDebit && !isDepositCheck ? R.string.DEBIT_CARDS :R.string.LORVAVIA_DEBITCARD_BANKING_TITLE;
            showListFragment(isDirectDebit, isDepositCheck, isCheckHistory, filter);
            getChildManager().beginTransaction().add(getContainerId(), listFragment, "list").commit();
        }
    }

    /**
     * Creates and wires the list fragment but does not add it. The caller must commit the
     * transaction, as selectInitialScreen does.
     */
    public final void showListFragment(final boolean isDirectDebit,
                           final boolean isDepositCheck, final boolean isCheckHistory, int filter)
    {
        listFragment =
                        LorvaViaCardPreAuthListFragment.createFragment(isDirectDebit, isDepositCheck, isCheckHistory, filter);
        setupListFragment();
    }

    public final void setupListFragment()
    {
        listFragment.setCards(cards);
        listFragment.setBitmapFragment(bitmapFragment);
        listFragment.setOnLorvaViaCardPreAuthListListener(this);
    }

    /**
     * Needs a current card, because the title is the PRN label followed by
     * getCard().getMaskedNumber().
     */
    public final void createSelectAmountFragment()
    {
        selectAmountFragment = LorvaViaCardPreAuthSelectAmountFragment.createFragment(
                        AndroidResources.getString(R.string.PRN) + ": " + getCard().getMaskedNumber());
        selectAmountFragment.setOnLorvaViaCardPreAuthSelectAmountFragmentListener(this);
    }

    /**
     * Puts the card fragment back in line with the stored card. The dialog callbacks use this to
     * reset the disable toggle when the user backs out. cardFragment must not be null.
     */
    public final void refreshCard()
    {
        cardFragment.setCard(getCard());
    }

    /**
     * checks the balance of a certain card and shows the result (progressing, async)
     */
    @Override
    public void onCheckRequested()
    {
        // 5: 'how much can i spend' pin request
        requestPinSimple(5, true,
                        R.string.LORVAVIA_DEBITCARD_HMCIS, R.string.SUBMIT, true, null);
    }

    /**
     * Request code 5 matches onCheckRequested. Every other code, for example 1 from
     * onAmountSelected, goes to the base class.
     */
    @Override
    public void onPinResult(int requestCode, int backstackToSavePosition, String pin)
    {
        if(requestCode == 5)
        {
            // A false result is treated as progress already showing, so a second PIN result is
            // ignored and only one balance request is sent.
            if(showProgress())
            {
                // Stores where the PIN entry sat on the back stack, so onSpendResult or a back
                // press can pop it inclusively later.
                hmcisBackstackId = backstackToSavePosition;
                // add 'how much can i spend' request
                registerPinListener();
                getModel().checkSpendBalance(getCard().getNumber(), pin);
            }
            else
            {
                log.warning("LorvaViaCardPreAuthController.onRequestPinResult() for HowMuchCanISpend (Balance) ignored - progressFragment exist. fast clicks?");
            }
        }
        else
        {
            super.onPinResult(requestCode, backstackToSavePosition, pin);
        }
    }


    /**
     * Saves the two values the constructor restores in its rebuild branch. The fragments
     * themselves are restored by the FragmentManager.
     */
    @Override
    public void onSaveStateInternal(Bundle outState)
    {
        super.onSaveStateInternal(outState);
        outState.putParcelableArray(CARDS, cards);
        outState.putInt(HMCIS_BACKSTACKID, hmcisBackstackId);
    }

    /**
     * The base class goes first. Only unhandled presses are matched against the visible alert id.
     */
    @Override
    public LorvaViaFragmentController.BackPressedResult handleBackPressed()
    {
        final LorvaViaFragmentController.BackPressedResult result = super.handleBackPressed();
        if(result.m_handled)
        {
            return result;
        }
        switch(getVisibleAlertId())
        {
            case 11:
            {
                // Alert 11 is closed by popping everything up to and including the "select_amount"
                // entry that showSelectAmount pushed.
                getChildManager().popBackStack("select_amount", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
            }
            case 13:
            {
                // Alert 13 is the error alert from onSpendResult. If a stored entry exists it is
                // popped and cleared, so the user returns to the card screen instead of leaving.
                if(hmcisBackstackId >= 0)
                {
                    getChildManager().popBackStack(hmcisBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    hmcisBackstackId = -1;
                    return LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
                }
                // closes this activity
                return LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
            }
            default:
                break;
        }
        return result;
    }

    @Override
    public void refreshUi()
    {
        // Paired with onPauseInternal, which clears the listener, so model results reach this
        // controller only between these two calls.
        getModel().setListenerAndNotify(this);
    }

    @Override
    public void onPauseInternal()
    {
        getModel().setListenerAndNotify(null);
    }

    @Override
    public int getSuccessTitleRes()
    {
        return R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_RECEIVED;
    }

    @Override
    public MerchantCardAction.MerchantCardListener getPinListener() {
        return this;
    }

    @Override
    public MerchantCardAction createModel()
    {
        return getResourceHelper().createModelFor(getTransactionId());
    }

    @Override
    public String getTransactionPrefix()
    {
        return MerchantCardAction.cardCode;
    }

    @Override
    public void openDirectDebit(int actionType)
    {
        // The mode's showInfo flag is passed on: false for FULL_MODE, true for LEAF_MODE.
        LorvaViaDdActivity.startDirectDebitActivity(getHost(), actionType, LorvaViaCardPreAuthMode.isShowInfo(mode));
    }

    @Override
    public void openDepositCheck()
    {
        LorvaViaCheckActivity.startDepositCheckActivity(getHost(), LorvaViaCardPreAuthMode.isShowInfo(mode));
    }

    /**
     * Acts only when the new toggle state differs from the card's state. An enabled card toggled
     * to true asks for confirmation first. A disabled card toggled to false asks for the PIN right
     * away. The other two combinations do nothing.
     */
    @Override
    public void onDisableToggled(boolean newToggleState)
    {
       // isEnabled here is the opposite of the card's isDisabled. Disabling a card needs a
       // confirmation first; enabling it goes straight to the PIN.
       final boolean isEnabled = !getCard().isDisabled();
       if (isEnabled && newToggleState)
       {
           if (!isAlertDialogVisible())//do not show this alert again
           {
               showAlertWithButtons(AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLE_CARD_),
                               AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLING_CARD_WILL_DENY),
                               AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLE_CARD),
                               AndroidResources.getString(R.string.CANCEL)
               );
           }
       }
       else if (!isEnabled && !newToggleState)
       {
           askPinToToggleCard(false);//no need to ask for confirmation to enable card. Start collecting pin
       }
    }

    /**
     * Dismissing or cancelling the confirmation dialog resets the toggle to the card's stored
     * state.
     */
    @Override
    public void onDismissed(int requestCode, DialogInterface dlg)
    {
        refreshCard();
    }

    @Override
    public void onCancelled(int requestCode,DialogInterface dlg)
    {
        refreshCard();
    }

    /**
     * Opens the chosen card over the list. The clicked view's transition name is used both for the
     * fragment and for the shared element, and the replace goes onto the back stack so back
     * returns to the list.
     */
    @Override
    public void onCardClicked(@NonNull MaskedCard card, View clickedView)
    {
        setCard(card);
        cardFragment = LorvaViaCardPreAuthCardFragment.createFragment(ViewCompat.getTransitionName(clickedView));
        initCardFragment(cardFragment);
        cardFragment.setSharedElementEnterTransition(TransitionInflater.
                        from(getHost().requireContext()).
                        inflateTransition(android.R.transition.move));
        cardFragment.setEnterTransition(new Slide());
        getChildManager()
                        .beginTransaction()
                        .addSharedElement(clickedView, ViewCompat.getTransitionName(clickedView))
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(getContainerId(), cardFragment, "card")
                        .addToBackStack(null)
                        .commit();
    }

    @Override
    public void onButtonClicked(int requestCode, DialogInterface dlg, int which)
    {
        // The request code is ignored, so every button dialog of this controller ends up here. The
        // positive button starts the PIN for disabling the card, and the negative button resets
        // the toggle.
        switch(which)
        {
            case DialogInterface.BUTTON_POSITIVE:
               askPinToToggleCard(true);//start ask pin sequence
               break;
            case DialogInterface.BUTTON_NEGATIVE:
                refreshCard();//refresh disable card toggle button
                break;
            default:
                log.err("non supported: " + which);
                //nothing to do
          }         
    }

    /**
     * A null event returns early without dismissing the progress.
     */
    @Override
    public void onSpendResult(HowMuchCanISpendAction.HowMuchCanISpendResult event)
    {
        if(event == null)
        {
            return;
        }
        dismissProgress();
        if (event.hasError())
        {
            // On error the id of the error alert is kept only when no entry is stored yet. The
            // entry saved in onPinResult therefore wins, and a later back press on alert 13 pops
            // from there.
            int backstackId = handleErrorWithFlags(event.getError(), 13, true);
            if(hmcisBackstackId < 0)
            {
                hmcisBackstackId = backstackId;
            }
        }
        else
        {
            // prev 'how much can i spend now?' alert exist ? close it
            if(hmcisBackstackId >= 0)
            {
                // On success the stored entry is popped and cleared before the result is handed to
                // the card fragment, which must exist at this point.
                getChildManager().popBackStack(hmcisBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                hmcisBackstackId = -1;
            }
            cardFragment.onHowMuchCanISpendResult(event);
        }
    }

    @Override
    public void onPreAuthRequested()
    {
        // The fragment is shown before the merchants are requested. onMerchantsUpdated fills them
        // in only when the fragment exists.
        showSelectAmount();
        registerPinListener();
        getModel().updateMerchants();
    }

    /**
     * A new fragment is built every time and pushed under the back stack name "select_amount",
     * which the alert 11 case of handleBackPressed pops.
     */
    public final void showSelectAmount()
    {
        createSelectAmountFragment();
        replaceFragmentWithBackStack(selectAmountFragment, "select_amount", true, "select_amount");
    }

    @Override
    public void onMerchantsUpdated(UpdateMerchantsAction.UpdateMerchantsResult event)
    {
        // The merchants are read from the model, not from the event. They are applied only if the
        // amount fragment exists.
        if(event == null)
        {
            return;
        }
        if(selectAmountFragment != null)
        {
            selectAmountFragment.setMerchants(getModel().getMerchants());
        }

    }

    @Override
    public void onAmountSelected(MerchantInfo merchantInfo, int amount, String token)
    {
        // The amount maps to a label. Only LorvaViaLabel.NONE lets the payment continue; any other
        // label is only reported to the fragment as the amount's validity.
        KeyLabel label = getModel().getPreferences().byValue(amount);
        selectAmountFragment.setAmountValidity(label);
        if(label == LorvaViaLabel.NONE)
        {
            // Builds an online payment. The memo is the merchant name or null, the label is the
            // amount as decimal text (an amount of 250 gives "250") and the token is passed
            // through. PIN request code 1 is handled by the base class's onPinResult.
            setPayment(new PaymentInfo(PaymentType.ONLINE));
            getPayment().setMemo(merchantInfo != null ? merchantInfo.getMerchantName() : null);
            getPayment().setLabel(Integer.toString(amount));
            getPayment().setToken(token);
            requestPinWithBiometric(1, true, 0,
                R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, R.string.LORVAVIA_DEBITCARD_AUTHORIZE, true, null
            );
        }
    }

    @Override
    public void onPositiveClick(int alertId)
    {
        switch(alertId)
        {
            // Confirming alert 13 runs the activity's back press, which reaches handleBackPressed
            // and its alert 13 case.
            case 13:
            {
                getHost().requireActivity().onBackPressed();
                break;
            }
            default:
            {
                super.onPositiveClick(alertId);
                break;
            }
        }
    }

    @Override
    public void onDisableSuccess(int alertStackId)
    {
        // The base class updates the current card first. The same disabled state is then copied to
        // the matching entry of cards, compared by number, so the list shows the new state.
        super.onDisableSuccess(alertStackId);
        // change also instance in cards array
        final String rpn = getCard().getNumber();
        MaskedCard cardToUpdate = null;
        for(MaskedCard card : cards)
        {
            if(card.getNumber().equals(rpn))
            {
                cardToUpdate = card;
                card.setDisabled(getCard().isDisabled());
                break;
            }
        }
        if(cardToUpdate == null)
        {
            log.warning(
                         "Disable/Enable debit card result arrived from server, but related card not found locally (prn: "
                                         + rpn);
        }
        if(listFragment != null)
        {
            listFragment.notifyCardItemChange(cardToUpdate);
        }
        cardFragment.setCard(getCard());
        // A negative id means there is no alert entry to pop.
        if(alertStackId >= 0)
        {
            getChildManager().popBackStack(alertStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Describes when the authorization runs out. With authTime an hour after now, formatDuration
     * receives about 3,600,000 ms. If it returns null, the absolute time is shown instead,
     * formatted with a default SimpleDateFormat.
     */
    @Override
    public String formatAuthTime(long authTime)
    {
        String duration = TimeUtil.formatDuration(authTime - System.currentTimeMillis());
        if (duration != null)
        {
            return AndroidResources
                            .getFormattedString(R.string.LORVAVIA_DEBITCARD_PREAUTHORIZE_SUCCESS_PERIOD, duration);
        }
        else
        {
            return AndroidResources.getFormattedString(R.string.LORVAVIA_DEBITCARD_PREAUTHORIZE_SUCCESS_DATE,
                            new SimpleDateFormat().format(new Date(authTime)));
        }
    }
    
    /**
     * Wires a card fragment to this controller, the shared bitmap fragment and the current card.
     * It is used both for new fragments and for fragments restored by tag, so getCard() must
     * already be set.
     */
    public final void initCardFragment(final @NonNull LorvaViaCardPreAuthCardFragment cardFragment)
    {
        cardFragment.setOnLorvaViaCardPreAuthCardFragmentListener(this);
        cardFragment.setBitmapFragment(bitmapFragment);
        cardFragment.setCard(getCard());
    }
}
