/*
 * Hosts the column chooser web app against the IServer web app type. createSubscription builds a
 * ColumnsChooserSubscription and configures it from the fragment arguments with the layout id,
 * layout type and security type. When the activity gets a new intent, a subscription that is
 * already initialized is reconfigured from the new extras and resubscribed, so the chooser
 * switches to the newly requested layout.
 */
package sab.gt.activity.columnchooser;

import android.content.Intent;
import android.os.Bundle;

import webapp.columns.ColumnsChooserSubscription;
import app.activity.webdriver.WebDrivenFragment;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import webdriver.WebAppType;

public class WebAppColumnsChooserFragment extends WebDrivenFragment< ColumnsChooserSubscription> implements ConfigMenuProvider {

    @Override
    public ColumnsChooserSubscription createSubscription( BaseSubscription.SubscriptionKey key, Object...args) {
        ColumnsChooserSubscription theSub = new ColumnsChooserSubscription( key);
        initializeSubscription( theSub, getArguments());
        return theSub;
    }

    private void initializeSubscription( ColumnsChooserSubscription theSub, Bundle extras) {
        // With no bundle, all three values are null and are passed to the subscription as null.
        String layoutId = extras != null ? extras.getString( "sab.gt.layout_id") : null;
        String layoutType = extras != null ? extras.getString( "sab.gt.layout_type") : null;
        String secType = extras != null ? extras.getString( "sab.gt.activity.secType") : null;
        logger().log( String.format( ".initializeSubscription: layoutId=%s, layoutType=%s)", layoutId, layoutType), true);
        theSub.setTableAndLayout( layoutId, layoutType);
        theSub.setSecType( secType);
    }

    @Override
    public boolean configItemsPresent()
    {
        // Config menu items appear only when feedback is allowed.
        return allowFeedback();
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String typeRef, BaseSubscription.SubscriptionKey prototype, int correlationId)
    {
        // The correlation id is not used; the key depends only on the type reference and the
        // prototype.
        return new BaseSubscription.SubscriptionKey(typeRef, prototype);
    }

	@Override
	public String loggerName()
	{
		return "WebAppColumnsChooserFragment";
	}

    @Override
    public void onNewIntent( Intent intent) {
        super.onNewIntent( intent);
        ColumnsChooserSubscription subscription = getSubscription();
        // A subscription that is missing or not yet initialized is left alone; only an initialized
        // one is reconfigured and resubscribed.
        if( subscription != null && subscription.isInitialized()) {
            initializeSubscription( subscription, intent.getExtras());
            subscription.resubscribe();
        }
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }
}
