/*
 * Web fragment whose relative URL is set to the IMPACT lens settings URL and whose URL handling
 * comes from DisclosureUrlLogic.
 */
package webapp.lens;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.Lens;
import app.shared.web.WebAppParams;

import webapp.nativebridge.BaseNativeWebFragment;

public class CustomDataSubscription extends BaseNativeWebFragment
{
	public CustomDataSubscription(BaseSubscription.SubscriptionKey subKey, WebAppParams params)
	{
		// Null params stay null; otherwise the result of setRelUrl is passed up.
		super(subKey, params != null ? params.setRelUrl(Lens.IMPACT.settingsRelativeURL()) : null);
	}

	@Override
	public RestWebAppUrlLogic createUrlLogic()
	{
		return new DisclosureUrlLogic(this, webAppInitData());
	}
}
