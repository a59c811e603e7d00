package sab.gt.activity.melneno.restapiwebapp

import app.activity.webdriver.ActivityHost
import app.shared.web.WebAppParams
import ssoserver.RestWebAppSsoParamsMgr

/**
 * InitData URL logic is implemented locally, overriding the shared [buildUrl] logic:
 * the URL is the base URL of the init data.
 * */
internal class InitDataUrlLogic(webAppParams: WebAppParams?,  webappSubscription: ActivityHost)
	: RestWebAppUrlLogic(webAppParams, webappSubscription)
{
	/**
	 * Runs when the base constructor is done, so webAppParams is already set; a null webAppParams
	 * is left as it is and gets no SSO flag.
	 */
	init {
		webAppParams?.apply {
			// Forces SSO skip when the init data gives no instruction about it.
			if (! isSkipSsoAuthentication) {
				logger.warning(" init data has no instructions about SSO skip");
				isSkipSsoAuthentication = true
			}
		}
	}
	
	override fun buildUrl(holder: RestWebAppSsoParamsMgr.SsoParams) : StringBuilder
	{
		// A null webAppParams or baseUrl gives an empty builder; the SSO holder is not used here.
		val s=webAppParams?.baseUrl?:""
		return StringBuilder(s)
	}
}
