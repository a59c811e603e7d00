/*
 * Base activity for a REST web app shown in a web-driven fragment, which sets up its toolbars once
 * created. The web-app params come from the launch intent's extras and are cached after the first
 * non-null read. They supply an optional HTML title, and every toolbar gets a navigation icon
 * chosen from the leaf flag and the back drawable.
 */
package sab.gt.activity.melneno.restapiwebapp;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import text.CoreUtils;

import app.activity.webdriver.WebDrivenFragment;
import app.activity.webdriver.WebDrivenFragmentActivity;
import app.shared.ui.TwsToolbar;
import app.shared.util.BaseUIUtil;
import app.shared.util.WebHtmlUtil;
import app.shared.web.WebAppParams;

public abstract class RestWebAppActivity< U extends WebDrivenFragment >
	extends WebDrivenFragmentActivity< U > {

	private WebAppParams m_webappInitData;

	@Override
	public void onCreateGuarded( Bundle savedInstanceState )
	{
		super.onCreateGuarded( savedInstanceState );

		setupTitle();
	}

	public TwsToolbar.NavDefaultDrawable titleImageForLeaf()
	{
		return TwsToolbar.NavDefaultDrawable.BACK;
	}

	public void setupTitle()
	{
		final WebAppParams params = webappInitData();
		final String dynamicTitle = ( params != null )
			? params.getTitle()
			: null;

		// An empty or missing title leaves the toolbar title unchanged; a present one is parsed as
		// HTML, so markup such as bold tags shows as styled text.
		if( CoreUtils.isNotEmpty( dynamicTitle ) ) {
			final Spanned spanned = Html.fromHtml( dynamicTitle );
			final TextView titleView = (TextView) getTwsToolbar().getTitleView();

			titleView.setText( spanned );
		}

		for( TwsToolbar twsToolbar : getTwsToolbars() ) {
			BaseUIUtil.setNavigationIcon(
				twsToolbar,
				isNavigationRoot(),
				titleImageForLeaf() );
		}
	}

	@Override
	/**
	 *  @return  false here since this is always a leaf.
	 */
	public boolean isNavigationRoot()
	{
		return false;
	}

	public WebAppParams webappInitData()
	{
		// A null result is not cached, so the extras are parsed again on the next call.
		if( null == m_webappInitData ) {
			m_webappInitData = WebHtmlUtil.getWebAppUrlData(
				getIntent().getExtras() );
		}

		return m_webappInitData;
	}
}
