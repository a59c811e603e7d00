/*
 * Gates post-startup initialisation on two events: the platform becoming ready and a 2-second
 * delay elapsing. Readiness comes either from TwsPlatform already being initialised at
 * construction or from a local PLATFORM_READY broadcast. The delay comes from a main-looper
 * Handler. Each event sets its flag and calls performPostLoading, which proceeds only once both
 * are set. It then runs postInit on a worker thread and hops back to the main thread to set
 * m_startupState to 2 and notify the attached startup activity.
 */
package sab.gt.activity.image;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.client.TwsPlatform;

import sab.gt.app.TwsApp;
import app.shared.activity.base.BaseSubscription;
import shared.app.WorkerThreadManager;

import utils.MessageUtils;

public class StartupSubscription
    extends
        BaseSubscription
{
    @Override
    public void onStart() {}

    @Override
    public SurvivalLevel
    getSurvivalLevel() { return SurvivalLevel.KEEP_FOREVER; }

    @Override
    public void
    onActivityCreated(
        Activity activity ) {
        onStartupActivityCreated( (BaseStartupActivity)activity );
    }

    public void
    onStartupActivityPaused(
        BaseStartupActivity act ) {}

    @Override
    public void
    onStop() {}

    public final void
    notifyStateChanged() {
        // activity() is read at call time; with no attached activity the state change is not
        // delivered, and the activity can read getStartupState later.
        BaseStartupActivity act = (BaseStartupActivity)activity();
        if( act != null )
            act.onStateChange( m_startupState );
    }

    @Override
    public void
    onActivityPaused(
        Activity activity )
    {
        onStartupActivityPaused( (BaseStartupActivity)activity );
    }

    public final void
    markPlatformReady() {
        // Unregistering makes the broadcast handled at most once; when the platform was ready at
        // construction the receiver was nulled first, so nothing is unregistered.
        m_platformReady = true;
        if( m_platformReadyReceiver != null ) {
            LocalBroadcastManager
                .getInstance( TwsApp.getInstance() ).unregisterReceiver( m_platformReadyReceiver );
        }
    }

    public int
    getStartupState() {
        return m_startupState;
    }

    public void
    onStartupActivityCreated(
        final BaseStartupActivity activity ) {}

    public final void
    performPostLoading() {
        // In the paths shown, only the later of the two events finds both flags set, so
        // post-loading starts once: for example, a broadcast at 500 ms fails here and the delayed
        // task at 2000 ms proceeds.
        if( m_platformReady && m_delayElapsed ) {
            final WorkerThreadManager.Worker worker = WorkerThreadManager.getWorker();
            if( worker != null ) {
                worker.post( new Runnable() {
                    @Override
                    public void
                    run() {
                        TwsPlatform.requireInstance().postInit();
                        // m_handler uses the main looper, so the state update and the activity
                        // callback run on the UI thread rather than the worker.
                        m_handler.post( new Runnable() {
                            @Override
                            public void
                            run() {
                                m_startupState = 2;
                                notifyStateChanged();
                            }
                        } );
                    }
                } );
            } else {
                // Without a worker the post-init step is skipped, the state stays 1, and nothing
                // here retries it.
                MessageUtils.logWarning( "StartupSubscription.performPostLoading-> worker is null" );
            }
        }
    }

    /**
     * 0 before the constructor body runs, 1 once construction has started the wait, 2 after
     * postInit has completed.
     */
    public int
        m_startupState = 0;
    public boolean
        m_platformReady,
        m_delayElapsed;

    public final Handler
        m_handler;
    public BroadcastReceiver
        m_platformReadyReceiver = new BroadcastReceiver()
        {
            @Override
            public void
            onReceive(
                  Context context
                , Intent intent )
            {
                // Other actions are ignored, since only the readiness signal should advance
                // startup.
                if( "sab.gt.app.service.PLATFORM_READY".equals( intent.getAction() ) ) {

                    markPlatformReady();
                    performPostLoading();
                }
            }
        }
    ;
    public final Runnable
        m_delayedTask = new Runnable()
        {
            @Override
            public void
            run() {
                m_delayElapsed = true;
                performPostLoading();
            }
        };

    public StartupSubscription(
        SubscriptionKey subscriptionKey )
    {
        // Field initialisers have already run, so m_platformReadyReceiver exists here; it is
        // nulled when the platform is ready so markPlatformReady does not unregister a receiver
        // that was never registered.
        super( subscriptionKey );
        if( TwsPlatform.isInitialized() ) {
            m_platformReadyReceiver = null;
            markPlatformReady();
        } else {
            LocalBroadcastManager.getInstance( TwsApp.getInstance() )
                .registerReceiver( m_platformReadyReceiver, new IntentFilter( "sab.gt.app.service.PLATFORM_READY" ) );
        }
        m_handler = new Handler( Looper.getMainLooper() );
        // The 2000 ms delay starts at construction, independent of when the platform becomes
        // ready.
        m_handler.postDelayed( m_delayedTask, 2_000L );
        m_startupState = 1;
    }
}
