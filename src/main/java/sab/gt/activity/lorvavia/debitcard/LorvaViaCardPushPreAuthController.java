/*
 * Runs a pushed pre-authorization for one card. Launch arguments carry the card number and an
 * in-person payment, and the constructor shows the pre-auth fragment on first start or reattaches
 * to it after a restore. Authorize asks for a PIN that the base class turns into an authorize
 * call. Deny shows a denied alert whose negative button ends the activity. An unrecognized
 * transaction offers to disable the card through the base PIN flow.
 */
package sab.gt.activity.lorvavia.debitcard;

import AlvoVik.PaymentType;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.cards.CardAction;
import app.cards.CardProductAction;
import app.cards.HowMuchCanISpendAction;
import app.cards.MaskedCard;
import app.cards.PaymentInfo;
import app.compat.AndroidResources;

import sab.gt.activity.lorvavia.LorvaViaAlertFragment;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.app.R;

import utils.TimeUtil;

public class LorvaViaCardPushPreAuthController extends LorvaViaBaseCardController implements LorvaViaCardPushPreAuthFragment.PreAuthActionListener
{
	private static final String CTR_RPM = "LorvaViaCardPushPreAuthController.rpm";
	/**
	 * This key differs from the base class's payment key because it names the payment in the
	 * launch arguments, not in saved state.
	 */
	private static final String CTR_PAYMENT = "LorvaViaCardPushPreAuthController.payment";
	private static final String TAG = "PushPreauthTag";

	private static final int ALERT_DENIED_ID = 8;

	public static Bundle createArguments(String rpm, String label, String memo, String token)
	{
		Bundle bundle = new Bundle();

		bundle.putString(CTR_RPM, rpm);

		PaymentInfo payment = new PaymentInfo(PaymentType.IN_PERSON);
		payment.setMemo(memo);
		payment.setToken(token);
		payment.setLabel(label);
		bundle.putParcelable(CTR_PAYMENT, payment);

		return bundle;
	}

	public LorvaViaCardPushPreAuthController(Bundle bundle, LorvaViaHostFragment host, final int containerId, Bundle args)
	{
		super(bundle, host, containerId, args);

		FragmentManager childFM = getChildManager();
		if (bundle == null)
		{
			// Only on first start do the card and payment come from the arguments; after a restore
			// the base constructor has already read them from saved state.
			MaskedCard card = new MaskedCard(getExtras().getString(CTR_RPM), false);
			setCard(card);
			setPayment((PaymentInfo) getExtras().getParcelable(CTR_PAYMENT));

			LorvaViaCardPushPreAuthFragment fragment = LorvaViaCardPushPreAuthFragment.createFragment(card.getMaskedNumber(), getPayment());
			fragment.setOnLorvaViaCardPushPreAuthFragmentListener(this);

			childFM.beginTransaction().add(containerId, fragment, TAG).commit();
		}
		else
		{
			LorvaViaCardPushPreAuthFragment fragment = (LorvaViaCardPushPreAuthFragment) childFM.findFragmentByTag(TAG);
			// A fragment recreated by the FragmentManager does not keep its listener, so it is set
			// again when found by tag.
			if (fragment != null)
				fragment.setOnLorvaViaCardPushPreAuthFragmentListener(this);
		}
	}

	@Override
	public BackPressedResult handleBackPressed()
	{
		BackPressedResult result = super.handleBackPressed();
		if (!result.m_handled)
		{
			// Reached only when the base class did not handle the press; an auth success alert
			// finishes the activity instead of going back.
			switch (getVisibleAlertId())
			{
			case ALERT_AUTH_SUCCESS_ID:
			case ALERT_DISABLE_OK_ID:
				getHost().requireActivity().finish();
				result = BackPressedResult.HANDLED_AND_NOTBACK;
				break;
			default:
				result = BackPressedResult.NOTHANDLED_AND_BACK;
				break;
			}
		}
		return result;
	}

	@Override
	public void onSpendResult(HowMuchCanISpendAction.HowMuchCanISpendResult param)
	{
		// no op
	}

	@Override
	public void onUnrecognizedTransaction()
	{
		// Skipped while another alert is visible, so prompts do not stack.
		if (!isAlertDialogVisible())
		{
			showAlertWithButtons(AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLE_CARD_), AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLING_CARD_WILL_DENY), AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLE_CARD), AndroidResources.getString(R.string.CANCEL));
		}
	}

	@Override
	public void refreshUi()
	{
		((CardProductAction) getBaseModel()).setListener(this);
	}

	@Override
	public void onButtonClicked(int alertId, DialogInterface param1, int button)
	{
		// Only the button matters here; the positive button asks for a PIN to disable the card.
		switch (button)
		{
		case DialogInterface.BUTTON_POSITIVE:
			askPinToToggleCard(true);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		default:
			log.err("non supported: " + button);
			break;
		}
	}

	@Override
	public String getTransactionPrefix()
	{
		return CardProductAction.cardProductCode;
	}

	@Override
	public void onPauseInternal()
	{
		((CardProductAction) getBaseModel()).setListener(null);
	}

	@Override
	public CardAction.CardActionListener getPinListener()
	{
		// Returning this routes PIN-driven results back to this controller's onAuthorizeResult and
		// onDisableResult.
		return this;
	}

	@Override
	public void onDenyClicked()
	{
		showErrorWithCode(ALERT_DENIED_ID, AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_TRANSACTION_DENIED), AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_TRANSACTION_DENIED_MSG), LorvaViaAlertFragment.warningImage(), 0, R.string.BACK);
	}

	@Override
	public String formatAuthTime(long unixTime)
	{
		// unixTime is treated as milliseconds. Example: an auth time two hours ahead passes
		// 7,200,000 ms to formatDuration, and a null duration falls back to the time shown as a
		// date in the default format.
		String period = TimeUtil.formatDuration(unixTime - System.currentTimeMillis());
		return period != null ? AndroidResources.getFormattedString(R.string.LORVAVIA_DEBITCARD_RUN_CARD_AGAIN_PERIOD, period) : AndroidResources.getFormattedString(R.string.LORVAVIA_DEBITCARD_PREAUTHORIZE_SUCCESS_DATE, new SimpleDateFormat().format(new Date(unixTime)));
	}

	@Override
	public int getSuccessTitleRes()
	{
		return R.string.LORVAVIA_DEBITCARD_AUTHORIZATION_SUCCESSFUL;
	}

	@Override
	public void onDisableSuccess(int alertId)
	{
		// Ignores alertId and shows its own alert under the disable-ok id, whose positive button
		// the base class handles.
		showErrorWithCode(ALERT_DISABLE_OK_ID, AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLE_SUCCESS), null, LorvaViaAlertFragment.successImage(getHost().requireContext()), R.string.DONE, 0);
	}

	@Override
	public CardProductAction createModel()
	{
		return getResourceHelper().getCardProductAction(getTransactionId());
	}

	@Override
	public void onNegativeClick(int alertId)
	{
		switch (alertId)
		{
		case ALERT_DENIED_ID:
			getHost().requireActivity().finish();
			break;
		default:
			super.onNegativeClick(alertId);
			break;
		}
	}

	@Override
	public void onAuthorizeClicked()
	{
		// Uses REQUEST_PA so that onPinResult in the base class sends the authorize request.
		requestPinWithBiometric(REQUEST_PA, true, R.string.AUTHORIZE_TRANSACTION, R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, R.string.LORVAVIA_DEBITCARD_AUTHORIZE, true, null);
	}
}
