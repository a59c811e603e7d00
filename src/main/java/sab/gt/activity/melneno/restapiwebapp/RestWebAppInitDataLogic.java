package sab.gt.activity.melneno.restapiwebapp;

import app.activity.webdriver.ActivityHost;
import app.shared.web.WebAppParams;

import webdriver.RestWebAppType;

/**
 *  Base class for classes which have initialization-provided data for their
 *  webapp URLs. The initialization-provided data is supplied in addition to
 *  the data taken from the RestWebAppDescriptor.
 */
public abstract class RestWebAppInitDataLogic
	extends RestWebAppLoader {

	public final WebAppParams webappInitData;

	/**
	 * @param initData optional init data, may be null
	 */
	public RestWebAppInitDataLogic(
		ActivityHost   hostApp,
		RestWebAppType type,
		WebAppParams   initData )
	{
		super( hostApp, type );

		webappInitData = initData;
	}

	/**
	 *  Merges the init data into the descriptor's params.
	 */
	@Override public WebAppParams applyInitData( WebAppParams params )
	{	if( webappInitData != null ) {
			params.mergeFrom( webappInitData );
		}

		if( shouldSkipSso() ) {
			params.setSkipSsoAuthentication( true );
		}

		return super.applyInitData( params );
	}

	/**
	 * Subclasses return true to force SSO authentication to be skipped.
	 */
	public boolean shouldSkipSso()
	{
		return false;
	}
}
