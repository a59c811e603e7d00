/*
 * Holds a chart-image subscription that outlives individual activities and postpones its own
 * teardown until an attached activity is resumed. The constructor builds the result up front, and
 * the activity callbacks cast each activity to BaseAdImageActivity and track the shared m_resumed
 * flag. m_destroyer only records a destroy request, and the request is carried out at once if
 * resumed, or later by markResumed. m_imagesUpdater tells whichever activity is attached at run
 * time that the images changed.
 */
package sab.gt.activity.image;

import android.app.Activity;

import chart.ChartImage;

import app.client.SubscriptionManager;

import app.shared.activity.base.BaseSubscription;

import utils.MessageUtils;

public abstract class AdImageSubscription
    extends
        BaseSubscription
{
    public AdImageSubscription(
        SubscriptionKey subscriptionKey )
    {
        super( subscriptionKey );
        // The result is built eagerly unless a destroy is already pending, and the returned image
        // is not stored here.
        if( !m_destroyRequested ) {
            createResult();
        }
    }

    @Override
    public void onStart() {}

    public abstract ChartImage
    createResult();

    /**
     * Does nothing until a destroy has been requested; it is reached from markResumed and from
     * m_destroyer, so the hand-off to SubscriptionManager happens only while an activity is
     * resumed.
     */
    public final void
    destroyIfRequested() {
        if( m_destroyRequested ) {
            MessageUtils.logInfo( "Destroying "
                + getClass().getSimpleName() );
            SubscriptionManager.registerSubscription( this );
        }
    }

    public void
    onImageActivityCreated(
        final BaseAdImageActivity activity )
    {
    }

    @Override
    public void
    onActivityPaused(
        Activity activity )
    {
        // The activity must be a BaseAdImageActivity, otherwise the cast throws
        // ClassCastException.
        markPaused( (BaseAdImageActivity)activity );
    }

    @Override
    public void
    onActivityResumed(
        Activity activity )
    {
        markResumed( (BaseAdImageActivity)activity );
    }

    @Override
    public void
    onStop() {}

    @Override
    public SurvivalLevel
    getSurvivalLevel() {
        return SurvivalLevel.KEEP_FOREVER;
    }

    @Override
    public void
    onActivityCreated(
        Activity activity ) {
        onImageActivityCreated( (BaseAdImageActivity)activity );
    }

    public void
    markPaused(
        BaseAdImageActivity activity ) {
        m_resumed = false;
    }

    public void
    markResumed(
        BaseAdImageActivity activity )
    {
        m_resumed = true;
        // Checking here completes a destroy that m_destroyer requested while the activity was
        // paused.
        destroyIfRequested();
    }

    public boolean
        m_destroyRequested;
    public boolean
        m_resumed = false;

    public final Runnable
        m_imagesUpdater = new Runnable() {
            @Override
            public void
            run() {
                // activity() is read when the runnable runs, so it reaches the current activity
                // and is a no-op when none is attached.
                BaseAdImageActivity act = (BaseAdImageActivity)activity();
                if( act != null )
                    act.onImagesUpdated();
            }
        }
    ;

    public final Runnable
        m_destroyer = new Runnable() {
            @Override
            public void
            run() {
                // The flag is set first so that a later markResumed still finds the request if the
                // activity is paused right now.
                m_destroyRequested = true;
                if( m_resumed )
                    destroyIfRequested();
            }
        }
    ;
}
