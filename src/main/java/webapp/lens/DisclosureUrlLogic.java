/*
 * URL logic for the IMPACT lens web app: it marks all accounts as "unsupported", uses the URL
 * unchanged without validation, and always builds the spec as a reload.
 */
package webapp.lens;

import app.activity.webdriver.ActivityHost;
import sab.gt.activity.melneno.restapiwebapp.lens.LensAccountAwareWebApp;
import app.shared.web.WebAppParams;

import webdriver.RestWebAppType;
import webdriver.WebViewUrlSpec;

public class DisclosureUrlLogic extends LensAccountAwareWebApp {
	public DisclosureUrlLogic(ActivityHost host, WebAppParams params) {
		// The params object is changed through setValueForAllAccounts before it is passed to the
		// superclass.
		super(host, RestWebAppType.IMPACT_LENS, true, params.setValueForAllAccounts("unsupported"));
	}

	@Override
	public boolean useUrlAsIs() { return true; }

	@Override
	public boolean skipUrlValidation() {
		return true;
	}

	// Always builds the spec as if a reload were requested
	@Override
	public WebViewUrlSpec buildUrlSpec(boolean reload) {
		return super.buildUrlSpec(true);
	}
}
