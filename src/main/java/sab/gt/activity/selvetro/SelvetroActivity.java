package sab.gt.activity.selvetro;

import android.view.View;

import app.activity.base.BaseSingleFragmentActivity;

/**
 * Hosts a single SelvetroFragment; the navigation menu button acts as back.
 */
public final class SelvetroActivity
    extends BaseSingleFragmentActivity< SelvetroFragment >
{
    @Override
    public SelvetroFragment createFragment()
    {
        return new SelvetroFragment();
    }

    @Override
    public void onNavMenuClick(View i_view)
    {
        onBackPressed();
    }
}
