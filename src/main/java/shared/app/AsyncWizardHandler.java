package shared.app;

import android.app.Activity;

import control.Control;
import notify.AsyncWizardController;
import app.notify2.TypeAndId;
import app.activity.base.AsyncUiHost;

/**
 * <p/>
 * Handle asynchronous wizard requests from control thread.
 * <p/>
 * Invoked in control thread.
 * <ul>
 * <li> Put wizard into the memory for showing
 * <li> Schedule Runnable in main thread
 * </ul>
 * Invoked in main thread during {@link Runnable}.
 * <ul>
 * <li> Show the remembered wizard if the activity allows it
 * </ul>
 * <p/>
 */
public class AsyncWizardHandler implements AsyncWizardController
{

    public final HostCallbacks host;
    /**
     * Holds a single slot, so a newer wizard replaces an unshown older one.
     */
    public volatile TypeAndId pendingWizard;

    public AsyncWizardHandler(HostCallbacks host)
    {
        this.host = host;
    }

    @Override
    public void setWizard(TypeAndId postAppStart)
    {
        // Written here under the same lock that show uses to clear it.
        synchronized (this)
        {
            pendingWizard = postAppStart;
        }
        scheduleShow();
    }


    public final void scheduleShow()
    {
        host.postToUi(this::showPending);
    }

    public final void showPending()
    {
        if (host.activity() != null && Control.getInstance().isLoggedIn())
        {
            show(host.activity());
        }
    }

    @Override
    public void show(Activity activity)
    {
        if (activity instanceof AsyncUiHost)
        {
            AsyncUiHost uiHost = (AsyncUiHost) activity;
            // The wizard is cleared only after it is shown, so a refusing activity leaves it
            // pending.
            if (uiHost.allowAsyncWizard())
            {
                TypeAndId wizard = pendingWizard;
                if (wizard != null)
                {
                    uiHost.showAsyncWizard(wizard);
                    synchronized (this)
                    {
                        if (pendingWizard == wizard)
                        {
                            pendingWizard = null;
                        }
                    }
                }
            }
        }
    }

}
