package oca;

import androidx.fragment.app.FragmentManager;

import app.orders.pendingoca.PendingOcaArgs;

/**
 * Shows and removes the pending one-cancels-another order list of the money-movement screens
 * (the app implements it: PlatformBridge2.getOcaFragments()).
 */
public interface OcaFragments {

    /** Removes the fragment under the tag, if any. */
    void removeFragment(FragmentManager fragmentManager, String tag);

    /** Adds the pending OCA list into the frame under the tag, unless one is already there. */
    void addOcaFragment(FragmentManager fragmentManager, PendingOcaArgs pendingOcaArgs, String tag, int frameLayoutId);
}
