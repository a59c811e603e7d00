/*
 * Lens action handler that is bound to one account at construction and serves the IMPACT lens
 * through DisclosureUrlLogic.
 */
package webapp.lens;

import account.Account;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import sab.gt.activity.melneno.restapiwebapp.lens.LensCustomActionHandler;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

public class ImpLensSubscription extends LensCustomActionHandler
{
	public ImpLensSubscription(BaseSubscription.SubscriptionKey subKey, WebAppParams params, Account account)
	{
		super(subKey, params);
		// Runs after the superclass constructor, so the account is not set during that
		// constructor.
		setAccount(account);
	}

	@Override
	public RestWebAppUrlLogic createUrlLogic()
	{
		return new DisclosureUrlLogic(this, webAppInitData());
	}
}
