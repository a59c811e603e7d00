/*
 * Runs the contact-us page as a REST web app of type RestApi_JSI, backed by a
 * ContactUsSubscription built from the key and web app params. A back press on a loaded page
 * yields ViewState.INTERACTIVE, and the navigation button closes the screen.
 */
package sab.gt.activity.contactus;

import android.os.Bundle;

import contactus.ContactUsSubscription;

import org.json.JSONException;

import app.activity.base.ViewState;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

import webdriver.WebAppType;

public class ContactUsFragment extends RestWebAppFragment<ContactUsSubscription>
{
    @Override
    public ContactUsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params)
    {
        return new ContactUsSubscription(key, params);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_JSI;
    }

    @Override
    public ViewState backPressActionForLoadedWebApp()
    {
        return ViewState.INTERACTIVE;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException
    {
        super.onCreateGuarded(savedInstanceState);
        // Retained after the base onCreate runs, so the fragment instance survives configuration
        // changes instead of being recreated.
        setRetainInstance(true);
    }

    @Override
    public boolean closeOnNavMenuClick()
    {
        return true;
    }

    @Override
    public String loggerName()
    {
        return "ContactUsFragment";
    }
}
