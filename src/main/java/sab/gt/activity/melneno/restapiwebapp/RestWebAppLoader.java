package sab.gt.activity.melneno.restapiwebapp;

import android.app.Activity;

import control.LinksCacheManager;

import java.util.Map;

import api.LinkItem;
import api.LinksListener;
import app.compat.AndroidResources;
import app.activity.webdriver.ActivityHost;
import sab.gt.app.R;
import app.shared.web.WebAppParams;
import utils.MessageUtils;
import webdriver.RestWebAppDescriptor;
import webdriver.RestWebAppType;

/**
 *  Loads the URL of a REST webapp. The webapp params come from the cached
 *  descriptor of the type, or from the links requested for the type.
 */
public class RestWebAppLoader
	extends RestWebAppUrlLogic {

	public final RestWebAppType webAppType;

	/**
	 * @param hostApp the fragment or activity which hosts the logic.
	 * @param type the type of the webapp to load.
	 */
	public RestWebAppLoader(
		ActivityHost   hostApp,
		RestWebAppType type )
	{
		super( hostApp );

		webAppType = type;
	}

	/**
	 * The error is posted to the UI thread because link callbacks may arrive on another thread.
	 * Without an activity the error is only logged, and the host is never told.
	 */
	public void handleErrorOnUiThread( final int errorCode, final String errorMessage )
	{
		Activity activity = host.activity();
		if( activity != null ) {
			activity.runOnUiThread(
				() -> reportError( errorCode, errorMessage ) );
		}
		else {
			MessageUtils.logError( "Can't handle error processing. Activity is null. Error message: " + errorMessage );
		}
	}

	public final void reportError( final int errorCode, final String errorMessage )
	{
			host.onSsoRequestFailed( errorCode, errorMessage );
	}

	/**
	 *  Override point to give access to web app params before the handshake.
	 */
	public WebAppParams applyInitData( WebAppParams urlParams )
	{
		return urlParams;
	}

	/**
	 *  Override to manage execution after WebAppParams are ready.
	 */
	public void notifyUrlLoaded()
	{
		super.loadUrl();
	}

	@Override
	public void loadUrl()
	{
		RestWebAppDescriptor descriptor = RestWebAppDescriptor.byType(
			webAppType );

		// With no cached descriptor, links are requested and a descriptor is created from them, so
		// later loads of this type take the cached branch.
		if( null == descriptor ) {
			LinksCacheManager.getInstance().requestLinksForAppType( webAppType, new LinksListener() {
				@Override public void onLinksLoaded( Map linksMap )
				{
					LinkItem targetWebAppLink = LinksCacheManager.findLinkForAppType( webAppType, linksMap );

					if( null != targetWebAppLink ) {
						final WebAppParams urlParams = WebAppParams.fromAccount( targetWebAppLink );

						RestWebAppDescriptor.createDescriptor( webAppType, urlParams );
						// applyInitData works on a clone, so merged init data never changes the
						// params stored in the descriptor.
						webAppParams = applyInitData( urlParams.clone() );

						notifyUrlLoaded();
					}
					else {
						// A missing link and a failed request both report error code 300.
						handleErrorOnUiThread(
							300,
							AndroidResources.getString( R.string.NO_LINK_FOR_WEBAPP_ERROR ) );
					}
				}

				@Override public void onFailure( String error )
				{
					handleErrorOnUiThread( 300, error );
				}
			});
		}
		else {
			// Cloning keeps the cached descriptor's URL spec unchanged between loads.
			webAppParams = applyInitData( descriptor.getUrlSpec().clone() );
			notifyUrlLoaded();
		}
	}
}
