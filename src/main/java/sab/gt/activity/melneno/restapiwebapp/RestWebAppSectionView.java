/*
 * Contract-details section view whose body is a REST web app with SSO, and whose title bar holds a
 * show-more link. The view keeps no subscription of its own; each action looks one up from the
 * contract details by section info and does nothing when none is found. Expanding the section
 * enables show-more on the subscription, subscribes it if needed and recomputes the link's
 * visibility. Clicking the link opens the section's more URL with the header title as the contract
 * symbol.
 */
package sab.gt.activity.melneno.restapiwebapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import control.Record;

import text.CoreUtils;

import app.activity.contractdetails2.BaseWebViewCdSectionWrapper;
import app.activity.contractdetails2.ContractDetailsHost;
import app.contract2.ContractDescription2;
import app.shared.persistent.CdSectionWrapperId;
import app.shared.util.BaseUIUtil;
import sab.gt.app.R;
import webdriver.WebAppType;

/**
 *  Section view based on rest webapp
 */
public class RestWebAppSectionView extends BaseWebViewCdSectionWrapper
{
	public final CdSectionWrapperId sectionInfo;
	public TextView showMoreView;

	public RestWebAppSectionView(
		CdSectionWrapperId sectionInfo, ViewGroup parent, ContractDetailsHost cd,
		ContractDescription2 contractKey, int resId )
	{
		super( sectionInfo.getSectionId(), parent, cd,
			contractKey, resId, sectionInfo.getCaption() );

		this.sectionInfo = sectionInfo;
	}


	@Override
	public void bindContent( Object content ) {
		// Nothing to bind here.
	}

	@Override public WebAppType webAppType()
   {
		return WebAppType.RestApi_SSO;
	}

	/**
	 * The visible flag becomes the new subscription's initial show-more setting.
	 */
	public RestWebAppSectionSubscription newSubscription(
		CdSectionWrapperId sectionInfo, boolean visible, Record record )
	{
		return new RestWebAppSectionSubscription( sectionInfo, visible, record );
	}

	public RestWebAppSectionSubscription getSectionSubscription()
	{
		return contractDetails().getSubscription().getRestApiSection( sectionInfo );
	}

	public final void onShowMoreClick( View view )
	{
		final RestWebAppSectionSubscription subscription = getSectionSubscription();
		if( subscription != null ) {
			subscription.openMoreUrl( contractDetails().headerTitle().toString() );
		}
	}

	@Override
	public void onResult( Integer contentHeight ) {
		if (contentHeight == null) {
			// No content height: update the "show more" link as for an opened section.
			updateShowMoreVisibility(true);
		}
	}

	public void reloadWebApp( boolean success )
	{
		if( webViewWrapper() != null ) {
			final RestWebAppSectionSubscription subscription = getSectionSubscription();
			// The section's subscription loads its page again (from the address it last loaded).
			if( success && subscription != null ) {
				subscription.reload();
			}
		}
	}

	@Override
	public View setTitle(String title) {
		View titleBar = super.setTitle(title);
		ViewGroup extraContainer = titleBar.findViewById(R.id.sectionTitleExtraContainer);
		LayoutInflater inflater = LayoutInflater.from(titleBar.getContext());
		// The extra header is inflated straight into the title bar's container, and the link
		// starts hidden until updateShowMoreVisibility decides.
		View extraHeader = inflater.inflate(R.layout.reuters_section_extra_header, extraContainer);
		showMoreView = extraHeader.findViewById(R.id.show_more_link);
		showMoreView.setVisibility(View.GONE);
		showMoreView.setOnClickListener(this::onShowMoreClick);
		return titleBar;
	}

	@Override
	public void onExpandStateChanged( boolean opened )
	{
		super.onExpandStateChanged( opened );

		final RestWebAppSectionSubscription subscription = updateSubscriptionFlag( opened );

		if( opened ) {
			if( subscription != null ) {
				// The check skips setting subscribed again on every expand, and closing the
				// section does not unsubscribe it here.
				if( ! subscription.isSubscribed() ) {
					subscription.setSubscribed( true );
				}
			}
		}

		updateShowMoreVisibility( opened );
	}

	public final RestWebAppSectionSubscription updateSubscriptionFlag( boolean opened )
	{
		final RestWebAppSectionSubscription subscription = getSectionSubscription();

		if( subscription != null ) {
			subscription.setShowMoreEnabled( opened );
		}

		return subscription;
	}

	public final void updateShowMoreVisibility(boolean opened) {
		final RestWebAppSectionSubscription subscription = getSectionSubscription();

		if (subscription != null) {
			// The link shows only when the section is both reported and actually open, has a
			// non-empty more URL, and SSO has not failed; with no subscription its visibility is
			// left unchanged.
			BaseUIUtil.setVisibleOrGone(showMoreView,
					opened
							&& isOpened()
							&& CoreUtils.isNotEmpty(sectionInfo.getUrls().getMoreUrl())
							&& subscription.isSsoValid()
			);
		}
	}
}
