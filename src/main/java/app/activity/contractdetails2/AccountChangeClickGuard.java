/*
 * Passes each click on to the wrapped listener, except while the shared Control instance reports
 * an account change; then the click is dropped and a warning is logged.
 */
package app.activity.contractdetails2;

import android.view.View;

import control.Control;
import utils.MessageUtils;

/**
 * Wrapper class that blocks click events if account change is pending.
 */
public class AccountChangeClickGuard
    implements View.OnClickListener
{
    public final View.OnClickListener delegate;

    public AccountChangeClickGuard(View.OnClickListener delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public void onClick(View v)
    {
        // The check runs on every click, so the guard follows the current account-change state
        // rather than the state at construction.
        if (Control.getInstance().isAccountChanging())
            MessageUtils.logWarning("click is ignored - AccountChangePending");
        else
            this.delegate.onClick(v);
    }
}
