/*
 * Shows a watermark container while the selected account is pending, a per-page disclaimer text
 * for the second table, and an action button whose label comes from disclaimer data and opens the
 * complete-application flow. One listener is registered with Control and, if present, with the
 * account choicer; onDismiss, destroy and dispose remove it from both. Account events and
 * disclaimer replies can arrive on any thread, so each is posted to a view before the UI is
 * touched.
 */
package compliance;

import account.Account;
import account.AccountListener;

import accountdata.AccountPage;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import control.Control;

import disclaimer.DisclaimerListener;

import java.util.Map;

import shared.app.BaseTwsPlatform;
import app.shared.ui.component.AccountChoicerView;
import app.shared.util.DismissCallback;

import sso.AssoAuthenticator;

import res.ViewIds;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * Shows the pending account watermark, the disclaimer text and the application button.
 */

public class WatermarkOverlay implements DismissCallback
{
public final  View                   containerView;
public final  View                   disclaimerView;
public final  TextView               disclaimerText;
public final  AccountChoicerView     accountChoicer;
public final  Button                 actionButton;
/**
 * Last account reported to the listener. It is written on the reporting thread and read on the UI
 * thread in updateVisibility.
 */
public        Account                selectedAccount;
/**
 * Key of the disclaimer last requested, or null once the disclaimer is hidden. A reply for any
 * other key is dropped, so only the newest request can show text.
 */
private       String                 disclaimerKey;
public final  AccountListener        accountListener = new AccountListener()
{
	@Override
	public void accountSelected(Account account)
	{
		selectedAccount = account;

		// The container may be missing from the layout. The account is then stored, but nothing is
		// redrawn.
		if (WatermarkOverlay.this.containerView != null)
		{
			// Visibility is changed through post, so the view is updated on its own thread
			// whatever thread reported the account.
			WatermarkOverlay.this.containerView.post(new Runnable()
			{
				@Override
				public void run()
				{
					updateVisibility();
				}
			});
		}
	}

	public void accountUpdated(Account account)
	{
		// Only an update of the account already selected is taken; updates of other accounts are
		// ignored.
		if (CoreUtils.objectsEqual(selectedAccount, account))
		{
			// The newer object replaces the stored one, so updateVisibility sees its current
			// pending state.
			selectedAccount = account;

			if (WatermarkOverlay.this.containerView != null)
			{
				WatermarkOverlay.this.containerView.post(new Runnable()
				{
					@Override
					public void run()
					{
						updateVisibility();
					}
				});
			}
		}
	}
};

	public WatermarkOverlay(View containerView, AccountChoicerView accountChoicer)
	{
		this.containerView = containerView.findViewById(ViewIds.yg);
		this.disclaimerView = containerView.findViewById(ViewIds.M8);
		this.disclaimerText = (TextView) containerView.findViewById(ViewIds.P8);
		// The disclaimer view is used at once, so the layout must contain it. The container view
		// may be absent.
		this.disclaimerView.setVisibility(View.GONE);

		this.accountChoicer = accountChoicer;

		// The listener is registered first and then given the current account, so the watermark
		// starts from the present selection. A null current account hides it.
		Control.getInstance().addAccountListener(accountListener);
		accountListener.accountSelected(Control.getInstance().getCurrentAccount());

		if (accountChoicer != null)
			accountChoicer.addAccounListener(accountListener);

		this.actionButton = (Button) containerView.findViewById(ViewIds.ak);
		this.actionButton.setOnClickListener(v -> openIbApplication(v));

		// The button stays hidden until a disclaimer reply arrives with non-empty text for its
		// key.
		this.actionButton.setVisibility(View.GONE);

		// The button's text is requested only while some account is logged in.
		if (Control.getInstance().hasAnyLoggedInAccount())
		{
			showDisclaimerForKey("COMPLETE_IB_APPLICATION");
		}
	}

	private static void openIbApplication(View view)
	{
		AssoAuthenticator.openCompleteApplication(view.getContext());
	}

	@Override
	public void onDismiss()
	{
		// Removes the listener from both sources the constructor added it to; the views are left
		// as they are.
		Control.getInstance().removeAccountListener(accountListener);

		if (accountChoicer != null)
			accountChoicer.removeAccounListener(accountListener);
	}

	public void updateVisibility()
	{
		if (containerView != null)
			containerView.setVisibility((selectedAccount != null && selectedAccount.isPending()) ? View.VISIBLE : View.GONE);
		onUpdated();
	}

	/** Runs after each visibility update; subclasses that show more for the account hook in here. */
	public void onUpdated()
	{
	}

	public void selectAccount(Account acct)
	{
		// A null account is ignored here, whereas the constructor passes the current account even
		// when it is null.
		if (acct != null)
			accountListener.accountSelected(acct);
	}

	public void setAccount(Account acct)
	{
		selectAccount(acct);
	}

	/** Stops listening to account changes (as onDismiss does). */
	public void destroy()
	{
		onDismiss();
	}

	public void dispose()
	{
		onDismiss();
	}

	public void updateDisclaimer(AccountPage dataType, boolean isSecondTable)
	{
		Account currentAccount = Control.getInstance().getCurrentAccount();
		// Disclaimer text is shown only for the second table while the current account is pending.
		// The four listed pages each map to a key.
		if (isSecondTable && currentAccount != null && currentAccount.isPending())
		{
			String key = null;
			if (dataType == AccountPage.BALANCES)
			{
				key = "ACCOUNT_BALANCES";
			}
			else if (dataType == AccountPage.MARGINS)
			{
				key = "ACCOUNT_MARGINS";
			}
			else if (dataType == AccountPage.FUNDS)
			{
				key = "ACCOUNT_FUNDS";
			}
			else if (dataType == AccountPage.MARKET_VALUE)
			{
				key = "ACCOUNT_MARKET_VALUE";
			}


			// A page without a key logs an error and hides the disclaimer. The key is also
			// cleared, so late replies are dropped.
			if (!CoreUtils.isEmpty(key))
			{
				showDisclaimerText(key);
			}
			else
			{
				MessageUtils.logError("PendingAccountAdapter: failed to find disclaimer text for AccountDataType=" + dataType.getName());
				disclaimerKey = null;
				disclaimerView.setVisibility(View.GONE);
			}
		}
		else
		{
			// Clearing the key also makes any reply still pending for an earlier key drop itself.
			disclaimerKey = null;
			disclaimerView.setVisibility(View.GONE);
		}
	}

	public final void showDisclaimerForKey(final String key)
	{
		// Each call adds a new listener. The reply is read on the UI thread, and the button shows
		// only when the map holds text for the key.
		Control.getInstance().addMarketListener(new DisclaimerListener()
		{
			@Override
			public void onDataReceived(final Map rawData)
			{
				BaseTwsPlatform.postToUi(new Runnable()
				{
					@Override
					public void run()
					{
						String message = (String) rawData.get(key);
						if (CoreUtils.isNotEmpty(message))
						{
							actionButton.setVisibility(View.VISIBLE);
							actionButton.setText(message);
						}
						else
						{
							MessageUtils.logError("PendingAccountAdapter: failed to get disclaimer text for key=" + key);
							actionButton.setVisibility(View.GONE);
						}
					}
				});
			}

		});
	}

	public void showDisclaimerText(final String key)
	{
		// The key is set before the request, so a later call replaces it and the reply check below
		// discards the older answer.
		disclaimerKey = key;
		Control.getInstance().addMarketListener(new DisclaimerListener()
		{
			@Override
			public void onDataReceived(final Map rawData)
			{
				disclaimerText.post(new Runnable()
				{
					@Override
					public void run()
					{
						// A reply for a key that is no longer current, or that arrives after the
						// disclaimer was hidden, is dropped.
						if (!key.equals(disclaimerKey))
						{
							return;
						}
						String message = (String) rawData.get(key);
						if (CoreUtils.isNotEmpty(message))
						{
							disclaimerView.setVisibility(View.VISIBLE);
							disclaimerText.setText(message);
						}
						else
						{
							MessageUtils.logError("PendingAccountAdapter: failed to get disclaimer text for key=" + key);
							disclaimerView.setVisibility(View.GONE);
						}
					}
				});
			}
		});
	}


}
