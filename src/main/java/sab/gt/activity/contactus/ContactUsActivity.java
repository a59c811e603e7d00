/*
 * Opens the contact-us web page in its own activity: createFragment passes the intent's extras to
 * a ContactUsFragment, the toolbar shows a close icon for this leaf screen, and the trade
 * launchpad is turned off.
 */
package sab.gt.activity.contactus;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity;
import app.shared.ui.TwsToolbar;

public class ContactUsActivity extends RestWebAppActivity<ContactUsFragment>
{
    @Override
    public ContactUsFragment createFragment()
    {
        ContactUsFragment frag = new ContactUsFragment();
        frag.setArguments(getIntent().getExtras());
        return frag;
    }

    @Override
    public TwsToolbar.NavDefaultDrawable titleImageForLeaf()
    {
        return TwsToolbar.NavDefaultDrawable.CLOSE;
    }

    @Override
    public boolean enableImpactTradeLaunchpad()
    {
        return false;
    }
}
