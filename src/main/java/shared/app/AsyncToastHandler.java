package shared.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import control.Control;
import notify.AsyncToastController;
import app.notify2.ActionSet;
import app.activity.base.AsyncUiHost;

/**
 * <p/>
 * Handle asynchronous toast messages from control thread.
 * <p/>
 * Invoked in control thread.
 * <ul>
 * <li> Put message into the queue for showing
 * <li> Schedule Runnable in main thread
 * </ul>
 * Invoked in main thread during {@link Runnable}.
 * <ul>
 * <li> Show all queued messages as snackbars if the activity allows it
 * </ul>
 * <p/>
 */
public class AsyncToastHandler implements AsyncToastController
{
    /**
     * Read and cleared under its own lock, because it is filled from the control thread and
     * drained on the main thread.
     */
    public final List toasts;
    public final HostCallbacks host;

    public AsyncToastHandler(HostCallbacks host)
    {
        toasts = new ArrayList();
        this.host = host;
    }

    @Override
    public void addToast(ActionSet data)
    {
        synchronized (toasts)
        {
            toasts.add(data);
        }
        // Each add posts its own show; a show that finds the list empty does nothing.
        scheduleShow();
    }

    @Override
    public void clear()
    {
        synchronized (toasts)
        {
            toasts.clear();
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
            // If the activity refuses, messages stay queued for a later show.
            if (uiHost.allowAsyncToast())
            {
                synchronized (toasts)
                {
                    // Every queued message is shown in arrival order, then the list is emptied
                    // while the lock is still held.
                    for (Object l : toasts)
                    {
                        uiHost.showAsyncToastSnackbar((ActionSet) l);
                    }
                    toasts.clear();
                }
            }
        }
    }

}
