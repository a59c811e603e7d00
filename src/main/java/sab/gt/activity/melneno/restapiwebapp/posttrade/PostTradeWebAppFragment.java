/*
 * Post-trade web app fragment that uses the plain RestApi type and a section layout, backed by a
 * PostTradeSubscription. createBundle builds the arguments a host passes in: a WebAppParams with
 * the contract's conid and its string form, stored under the web app data key.
 */
package sab.gt.activity.melneno.restapiwebapp.posttrade;

import android.os.Bundle;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

import app.contract2.ContractDescriptor;

import app.posttrade.PostTradeSubscription;

import webdriver.WebAppType;

public class PostTradeWebAppFragment
        extends RestWebAppFragment<PostTradeSubscription> {

    /**
     * The descriptor is dereferenced directly, so it must be non-null. Both its conid and its
     * toString() text go into the params.
     */
    public static Bundle createBundle(ContractDescriptor contractDescriptor) {
        Bundle bundle = new Bundle();
        WebAppParams urlData = new WebAppParams();
        urlData.setConid(contractDescriptor.getConId());
        urlData.setConidExStr(contractDescriptor.toString());
        bundle.putParcelable("sab.gt.activity.webapp.url.data", urlData);
        return bundle;
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi;
    }

    @Override
    public int getWebDrivenLayout() {
        return R.layout.web_driven_layout_section;
    }

    @Override
    public PostTradeSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        return new PostTradeSubscription(key, params);
    }

    @Override
    public String loggerName() {
        return "PostTradeWebAppFragment";
    }
}
