/*
 * Provides the shared card flow for debit card controllers: it keeps the card, payment and disable
 * flag across saved state and asks for a PIN under one of two request codes. onPinResult shows
 * progress, installs the subclass's listener on the model, then asks the model to pre-authorize or
 * to toggle the card. onAuthorizeResult and onDisableResult dismiss progress and show a result
 * alert. Subclasses supply the listener, the time text, the success title and an optional
 * disable-success hook.
 */
package sab.gt.activity.lorvavia.debitcard;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.cards.CardAction;
import app.cards.DisableEnableCardAction;
import app.cards.MaskedCard;
import app.cards.PaymentInfo;
import app.cards.PreauthorizeAction;
import app.compat.AndroidResources;

import callback.Callback;

import sab.gt.activity.lorvavia.LorvaViaAlertFragment;
import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.app.R;

abstract public class LorvaViaBaseCardController<M extends CardAction> extends LorvaViaFragmentController<M> implements CardAction.CardActionListener
{
	protected static final int REQUEST_PA = 1;
	private static final int REQUEST_DISABLE = 2;

	private static final String CTR_CARD = "LorvaViaBaseCardController.card";
	private static final String CTR_PAYMENT = "LorvaViaBaseCardController.payment";
	private static final String CTR_DISABLE = "LorvaViaBaseCardController.disable";
	private static final String CTR_DISABLE_BACKSTEK_ID = "LorvaViaBaseCardController.disableCardBackstackId";

	protected static final int ALERT_AUTH_SUCCESS_ID = 11;
	protected static final int ALERT_DISABLE_OK_ID = 12;

	/**
	 * Child back stack id for the disable flow; -1 means none is recorded, and it returns to -1
	 * after popping or after success.
	 */
	public int m_disableCardBackstackId = -1;

	public MaskedCard m_card;
	public PaymentInfo m_payment;
	public boolean m_disable;

	public LorvaViaBaseCardController(Bundle bundle, final LorvaViaHostFragment host, int containerId, Bundle args)
	{
		super(bundle, host, containerId, args);

		if (bundle != null)
		{
			m_card = bundle.getParcelable(CTR_CARD);
			m_payment = bundle.getParcelable(CTR_PAYMENT);
			m_disable = bundle.getBoolean(CTR_DISABLE);
			m_disableCardBackstackId = bundle.getInt(CTR_DISABLE_BACKSTEK_ID, m_disableCardBackstackId);
		}
	}

	@Override
	public BackPressedResult handleBackPressed()
	{
		BackPressedResult result = super.handleBackPressed();
		if (!result.m_handled && getVisibleAlertId() == ALERT_DISABLE_OK_ID)
		{
			// Example: with id 3, entry 3 and everything above it are popped, and the press stays
			// in this controller; with no id, the press goes on as a normal back.
			if (m_disableCardBackstackId >= 0)
			{
				getChildManager().popBackStack(m_disableCardBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				m_disableCardBackstackId = -1;

				result = BackPressedResult.HANDLED_AND_NOTBACK;
			}
			else
				result = BackPressedResult.HANDLED_AND_BACK;
		}
		return result;
	}

	@Override
	public LorvaViaBasePinFragment createPinFragment(int requestCode, int dialogId, int hintId, int errorId, int attempts)
	{
		LorvaViaBasePinFragment fragment = null;

		switch (requestCode)
		{
		case REQUEST_PA:
			PaymentInfo payment = getPayment();

			// Pre-authorization needs a payment set first; its label and token are joined by a
			// space into one argument, and the memo is passed separately.
			fragment = LorvaViaCardPreAuthPinFragment.createFragment(dialogId, hintId, payment.getLabel() + ' ' + payment.getToken(), payment.getMemo());
			break;
		default:
			fragment = super.createPinFragment(requestCode, dialogId, hintId, errorId, attempts);
			break;
		}
		return fragment;
	}

	@Override
	public void onSaveStateInternal(Bundle outState)
	{
		super.onSaveStateInternal(outState);

		outState.putParcelable(CTR_CARD, m_card);
		outState.putParcelable(CTR_PAYMENT, m_payment);
		outState.putBoolean(CTR_DISABLE, m_disable);
		outState.putInt(CTR_DISABLE_BACKSTEK_ID, m_disableCardBackstackId);
	}

	@Override
	public void onPositiveClick(int alertId)
	{
		switch (alertId)
		{
		case ALERT_DISABLE_OK_ID:
		case ALERT_AUTH_SUCCESS_ID:
			// Both result alerts close by sending a back press to the activity rather than
			// dismissing themselves.
			getHost().requireActivity().onBackPressed();
			break;
		default:
			super.onPositiveClick(alertId);
			break;
		}
	}

	@Override
	public void onPinResult(int requestCode, int alertId, String pinStr)
	{
		switch (requestCode)
		{
		case REQUEST_PA:
			// A false showProgress means a request is already in progress, so a repeated PIN
			// submission is logged and dropped.
			if (showProgress())
			{
				registerPinListener();
				((CardAction) getBaseModel()).authorizeDebitCard(getCard().getNumber(), getPayment(), pinStr);
			}
			else
				log.warning("LorvaViaBaseCardController.onRequestPinResult() for PreAuth. ignored - progressFragment exist. fast clicks?");
			break;
		case REQUEST_DISABLE:
			if (showProgress())
			{
				// The PIN alert's id is kept so that a later back press on the disable alert can
				// pop back to it.
				m_disableCardBackstackId = alertId;
				registerPinListener();

				((CardAction) getBaseModel()).disableCard(m_card.getNumber(), pinStr, m_disable);
			}
			else
				log.warning("LorvaViaBaseCardController.onRequestPinResult() for Disable Card ignored - progressFragment exist. fast clicks?");
			break;
		default:
			log.err("Unexpected PIN request id = " + requestCode + " arrived.");
			break;
		}
	}

	public void registerPinListener()
	{
		// The callback sets getPinListener() on the model and returns true; whatever
		// resetModelIfNeeded returns becomes this controller's model.
		setModel(resetModelIfNeeded((CardAction) getBaseModel(), new Callback<CardAction, Boolean>()
		{
			@Override
			public Boolean apply(CardAction noModel)
			{
				noModel.setListener(getPinListener());
				return true;
			}
		}));
	}

	public abstract CardAction.CardActionListener getPinListener();

	@Override
	public void onAuthorizeResult(PreauthorizeAction.PreauthorizeResult param)
	{
		if (param == null)
			return;

		dismissProgress();

		// Errors reuse the auth-success alert id, so closing the error alert behaves like closing
		// a success alert.
		if (param.hasError())
			handleErrorWithFlags(param.getError(), ALERT_AUTH_SUCCESS_ID, true);
		else
		{
			String formatAuthTime = formatAuthTime(param.getAuthTime());
			showErrorWithDefaults(ALERT_AUTH_SUCCESS_ID, true, AndroidResources.getString(getSuccessTitleRes()), formatAuthTime, LorvaViaAlertFragment.successImage(getHost().requireContext()), R.string.DONE, 0);
		}
	}

	public abstract String formatAuthTime(long unixTime);

	public abstract int getSuccessTitleRes();

	public PaymentInfo getPayment()
	{
		return m_payment;
	}

	public MaskedCard getCard()
	{
		return m_card;
	}

	public void setPayment(PaymentInfo m_payment)
	{
		this.m_payment = m_payment;
	}

	public void askPinToToggleCard(boolean disable)
	{
		// Stored before the PIN prompt because onPinResult passes it to disableCard; true picks
		// the disable wording, false the enable wording.
		m_disable = disable;

		requestPinSimple(REQUEST_DISABLE, true, disable ? R.string.LORVAVIA_DEBITCARD_PLEASE_ENTER_PIN_DISABLE : R.string.LORVAVIA_DEBITCARD_PLEASE_ENTER_PIN_ENABLE,
				disable ? R.string.LORVAVIA_DEBITCARD_DISABLE_CARD : R.string.LORVAVIA_DEBITCARD_ENABLE_CARD, true, null);
	}

	@Override
	public void onDisableResult(DisableEnableCardAction.DisableEnableCardResult param)
	{
		if (param == null)
			return;

		dismissProgress();

		if (param.hasError())
		{
			int id = handleErrorWithFlags(param.getError(), ALERT_DISABLE_OK_ID, true);
			// An id already recorded by onPinResult is kept; only a missing one takes the error
			// alert's id.
			if (m_disableCardBackstackId < 0)
				m_disableCardBackstackId = id;
		}
		else
		{
			// The disabled flag takes the locked value, matching the adapter.
			getCard().setDisabled(param.isLocked());

			onDisableSuccess(m_disableCardBackstackId);
			m_disableCardBackstackId = -1;
		}
	}

	/**
	 * Does nothing here; subclasses override it to react to a successful toggle, receiving the
	 * recorded id before it is reset.
	 */
	public void onDisableSuccess(int alertId)
	{

	}

	public void setCard(MaskedCard m_card)
	{
		this.m_card = m_card;
	}
}
