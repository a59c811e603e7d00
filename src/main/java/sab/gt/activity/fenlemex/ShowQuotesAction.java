/*
 * Holds a scanner rule until an activity is available, then either starts the quotes screen for
 * that rule or shows an empty-result message through the owning subscription. In both cases it
 * then clears the current state.
 */
package sab.gt.activity.fenlemex;

import android.app.Activity;
import android.content.Intent;

import app.compat.AndroidResources;
import rules.Rule;
import app.activity.base.BaseActivity;
import app.activity.quotes.QuotesFromScannerActivity;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHost;
import app.shared.util.RequestCodes;

/**
 * Implements {@link QuotesFromScannerActivity} activity launch on response.
 */
public class ShowQuotesAction extends ActivityStateHost.ActivityActionState {

    private final Rule rule;
    private final ScannersLibraryWebAppSubscription subscription;

    public ShowQuotesAction(ScannersLibraryWebAppSubscription subscription, Rule rule )
    {
        // ActivityActionState is an inner class of ActivityStateHost, so the subscription is
        // passed as its enclosing instance through the qualified super call.
        subscription.super();
        this.subscription = subscription;
        this.rule = rule;
    }

    @Override
    public void onActivity(final Activity activity)
    {
        // The cast assumes the host activity is a BaseActivity.
        startQuotesActivity((BaseActivity)activity);
    }

    public void startQuotesActivity( BaseActivity context)
    {
        final Intent startIntent = QuotesFromScannerActivity.createStartIntent( context, rule, true);
        // A null start intent is treated as an empty scan result, so a message is shown instead of
        // a launch.
        if( null != startIntent)
            context.startActivityForResult( startIntent, RequestCodes.QUOTES_FROM_SCANNER);
        else
            subscription.showMessage(AndroidResources.getString(R.string.SCANNER_RESULT_IS_EMPTY), false);

        // Runs in both branches, so the action is cleared whether or not the quotes screen was
        // started.
        clearCurrentState();
    }
}
