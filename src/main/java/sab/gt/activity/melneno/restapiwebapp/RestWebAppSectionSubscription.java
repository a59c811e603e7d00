/*
 * Holds one contract-details section whose content is a REST web app, pairing the section's URLs
 * with an inner URL helper that loads the page. The constructor builds the web-app params from the
 * section's relative and base URLs, the contract id and the record's ineligibility reasons. In
 * debug mode with a custom URL configured, it swaps in that base URL and skips SSO. Subscribing
 * loads the URL, and unsubscribing releases the helper and the web-driven state. The ssoValid flag
 * is cleared on SSO failure and reset by reload commands, and the section view reads it to show or
 * hide its show-more link.
 */
package sab.gt.activity.melneno.restapiwebapp;

import app.activity.webdriver.ActivityHost;
import app.activity.webdriver.WebDrivenHostView;
import app.activity.webdriver.WebDrivenSubscription;
import app.performance.PerformanceDetailsWebViewWrapper;
import app.shared.persistent.AppConfig;
import app.shared.persistent.CdSectionWrapperId;
import app.shared.util.RequestCodes;
import app.shared.web.WebAppParams;
import app.config.AppServices;
import app.shared.activity.base.BaseSubscription;
import text.CoreUtils;
import utils.DebugSettings;
import utils.MessageUtils;
import webapp.section.CdSectionSubscription;
import webdriver.HandshakePayload;
import webdriver.WebDrivenCommand;
import webdriver.WebViewUrlSpec;

import android.app.Activity;
import android.content.Intent;

import control.Record;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Subscription for a contract details section backed by a REST webapp.
 */
public class RestWebAppSectionSubscription extends CdSectionSubscription {

	public final CdSectionWrapperId sectionInfo;
	public final SectionUrlLogic       urlLogic;
	public  boolean          showMoreEnabled;
	public Integer             conId;
	/**
	 * Starts true; onSsoRequestFailed clears it and a web-app action that requires a reload sets
	 * it back.
	 */
	public boolean             ssoValid = true;

	public final Record record;

	public RestWebAppSectionSubscription(
		CdSectionWrapperId sectionInfo,
		boolean            showMoreEnabled,
		Record record )
	{
		super( sectionInfo.getSectionId() );

		this.sectionInfo = sectionInfo;
      this.showMoreEnabled = showMoreEnabled;
      this.record = record;

		final CdSectionWrapperId.SectionUrls urlInfo = sectionInfo.getUrls();

		final WebAppParams urlParams = new WebAppParams()
         .setRelUrl( urlInfo.getUrl() )
         .setConid( getConId() )
			.setTradingIneligibilityReasons( record.getA0Array() );

		String customUrl = AppConfig.instance.getReuters2NossoCustomUrl();
		// Both debug mode and a non-empty custom URL are needed; otherwise the section's own base
		// URL is used and SSO stays on.
		if( DebugSettings.instance().isDebugMode() && CoreUtils.isNotEmpty( customUrl ) ) {
			urlParams.setBaseUrl( customUrl );
			urlParams.setSkipSsoAuthentication( true );

			MessageUtils.logWarning( "RestWebAppSectionSubscription: is using custom URL, it will skip SSO authentication" );
		}
		else {
			urlParams.setBaseUrl( urlInfo.getBaseUrl() );
		}

		// The helper is created only after urlParams is complete; subclasses can override
		// createUrlLogic to supply another helper.
		urlLogic = createUrlLogic( urlParams );
	}

	public SectionUrlLogic createUrlLogic( WebAppParams urlParams )
	{
		return new SectionUrlLogic( urlParams, this );
	}

	@Override public void onSubscribe()
	{
		MessageUtils.logWithFlag( toString() + ".onSubscribe", true );
		urlLogic.loadUrl();
	}

	@Override public void onUnsubscribe()
	{
		MessageUtils.logWithFlag( "RestWebAppSectionSubscription.unsubscribe", true );
		urlLogic.release();
		releaseWebDriven( true );
	}

	@Override public BaseSubscription.SurvivalLevel getSurvivalLevel()
	{
		return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
	}

	public boolean isShowMoreVisible()
	{
		// All three must hold, so show-more being enabled is not enough when the contract id is
		// null or the section title is empty.
		return showMoreEnabled
			&& getConId() != null
			&& ! CoreUtils.isEmpty( getSectionTitle() );
	}

	public Integer getConId()
	{
		return conId;
	}

	/**
	 *  Sets the CON ID used for the webapp URL.
	 */
	public void setConId( Integer conId )
	{
		this.conId = conId;
	}

	public boolean isSsoValid()
	{
		return ssoValid;
	}

	public void openMoreUrl( String contractSymbol )
	{
		final Activity activity = activity();

		// The intent is only built for a live activity, and its result comes back under
		// WEB_APP_REQUEST.
		if( activity != null && ! activity.isDestroyed() ) {
			final String moreUrl = sectionInfo.getUrls().getMoreUrl();
			final Integer conId = getConId();

			logger().log(
				String.format(
					"RestWebAppSectionSubscription.openMoreUrl %s (%s)",
					moreUrl,
					conId ) );

			final Intent intent =
				AppServices.getFullIntentProvider().createIntent(
					activity,
					moreUrl,
					conId,
					record.joinPersistent(),
					record.getA0Array(),
					contractSymbol,
					"CD",
               null );

			// The provider may return null, and then nothing is launched and only an error is
			// logged.
			if( intent != null ) {
				activity.startActivityForResult( intent, RequestCodes.WEB_APP_REQUEST );
			}
			else {
				logger().err( ".openMoreUrl: can't start new activity, FUNDAMENTALS webapp descriptor is missing." );
			}
		}
		else {
			logger().err( ".openMoreUrl: activity is null OR already destroyed" );
		}
	}

	@Override public boolean onWebAppAction( WebViewUrlSpec cmd )
	{
		// ssoValid is reset before the superclass handles the command, whether or not that
		// handling succeeds.
		if( cmd.isReloadRequired() ) {
			ssoValid = true;
		}

		final boolean handled = super.onWebAppAction( cmd );

		if( handled ) {
			WebDrivenSubscription.notifyCommandHandled( true, getGui() );
		}

		return handled;
	}

	@Override public String loggerName()
	{
		return "RestWebAppSectionSubscription";
	}

	@Override public String toString()
	{
		// With no contract id set, for example, this gives the simple class name, a colon, the
		// section id and then ;conidForURL=null.
		String s = this.getClass().getSimpleName() + ":" + sectionInfo.getSectionId();
		s += ";conidForURL=" + getConId();
		return s;
	}

	@Override
	public HandshakePayload getWebDrivenHandler()
	{	return null;
	}

	@Override public WebDrivenCommand.Type getCommandType()
	{
		return WebDrivenCommand.Type.FUNDUMENTALS;
	}

	/**
	 * The page name is the section type followed by .html, so a type whose string form is news
	 * gives news.html.
	 */
	public String getPageFileName()
	{	return sectionInfo.getType() + ".html";
	}

	public void setShowMoreEnabled(boolean showMoreEnabled)
	{	this.showMoreEnabled = showMoreEnabled;
	}

	public String onUrlResponse( JSONObject response, String sourceUrl )
		throws JSONException
	{
		// When the URL helper handles the source URL itself, null is returned and the response is
		// not processed.
		final boolean handled =
			urlLogic.handleUrl(
				sourceUrl,
				getGui() );

		if( handled ) {
			return null;
		}
		else {
			return preProcessReceivedData( response );
		}
	}

	@Override
	public boolean onSsoRequestFailed( int errorCode, String errorMessage )
	{
		// The flag is cleared whether or not a GUI is attached; true is returned only when the
		// error could be shown in the wrapper.
		ssoValid = false;

		final PerformanceDetailsWebViewWrapper consumer =
			(PerformanceDetailsWebViewWrapper) getGui();

		if( consumer != null ) {
			WebDrivenHostView.showLoadingResult( errorCode, errorMessage, consumer );
			return true;
		}
		else {
			MessageUtils.logError( "RestWebAppSectionSubscription.onSsoRequestFailed: no consumer found" );
			return false;
		}
	}

	/**
	 * The page is loaded again (with the new SSO address) only when the section title differs from
	 * currentUrl, ignoring case.
	 */
	public void onSsoUrlChanged( String currentUrl, String newSsoUrl )
	{
		final boolean isSubscribed = MessageUtils.equalsIgnoreCaseSafe(
			getSectionTitle(),
			currentUrl )
			? true
			: false;

		if( ! isSubscribed ) {
			urlLogic.loadUrl();
		}
	}

	/**
	 * Uses REPLACE for injecting URL parameters, requires a contract, and reads the contract id
	 * live from the outer subscription, so a later setConId changes the id used on the next load.
	 */
	public class SectionUrlLogic
		extends RestWebAppUrlLogic {

		public SectionUrlLogic( WebAppParams urlParams, ActivityHost consumer )
		{
			super( urlParams, consumer );
		}

		@Override
		public UrlParamInjectMethod urlParamInjectMethod()
		{
			return UrlParamInjectMethod.REPLACE;
		}

		@Override
		public boolean requiresContract()
		{
			return true;
		}

		@Override public Integer getConid()
		{	return RestWebAppSectionSubscription.this.getConId();
		}
	}
}
