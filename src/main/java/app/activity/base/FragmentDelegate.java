package app.activity.base;

import app.config.AppServices;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import control.Control;

import app.shared.activity.base.BaseSubscription;

import utils.DebugSettings;
import utils.MessageUtils;

/**
 * Not a fragment but used directly inside a Fragment (reached through its {@link ActivityHost})
 * to provide the life-cycle operations a Fragment needs.
 */
public class FragmentDelegate {

    /**
     * Owner of this delegate; every instance method below reaches the fragment, activity and
     * subscription through it.
     */
    public final ActivityHost host;


    public FragmentDelegate(ActivityHost host) {
        this.host = host;
    }

    /**
     * Return the activity, ensuring it's safe to do so
     * @return {@link FragmentActivity} or null
     */
    public static FragmentActivity getSafeActivity(final Fragment fragment) {

        final FragmentActivity activity = fragment.getActivity();

        // All six conditions must hold; a fragment that is paused, being removed, detached, not
        // added or without a view yields null even when getActivity() is non-null.
        final boolean safe = fragment.isResumed() &&
                !fragment.isRemoving() &&
                activity != null &&
                !fragment.isDetached() &&
                fragment.isAdded() &&
                fragment.getView() != null;

        // Failure details are logged only when debug logging is on, so the normal path builds no
        // string.
        if (!safe && DebugSettings.getInstance().isDebugLogEnabled()) {

            MessageUtils.logWarning("Fragment is NOT safe: isResumed=" + fragment.isResumed() + "|isRemoving=" +
                    fragment.isRemoving() +
                    "|getActivity=" +
                    activity + "|isDetached=" + fragment.isDetached() + "|isAdded=" + fragment.isAdded() + "|getView=" + fragment.getView());

        }

        // Callers must treat null as "do not touch the UI", not as an error.
        return !safe ? null : activity;


    }

    /**
     * True only for a non-null manager that has neither saved its state nor been destroyed;
     * transactions committed after state is saved throw.
     */
    public static boolean isManagerUsable(FragmentManager mgr) {
        return mgr != null &&
                !mgr.isStateSaved() &&
                !mgr.isDestroyed();
    }

    /**
     * Logs a fragment state message, through the app logger when available
     */
    public static void logFragmentState(Fragment fragment, String message) {

        String logMessage = "FragmentState:(" + fragment +")." + message;

        // Goes to the app logger when it is enabled, otherwise straight to logcat under a fixed
        // tag.
        if (AppServices.getInstance().useAppLogger()) {
            MessageUtils.log(logMessage, true);
        } else {
            Log.i("aTws", logMessage);
        }

    }

    /**
     * Default keeps the host registered on its subscription across stop; subclasses return true to
     * drop it in onStopSubscription.
     */
    public boolean shouldDetachSubscription() {
        return false;
    }

    /**
     * Equivalent of fragment.getActivity(), with some safety checks
     * @return the activity or null
     */
    public FragmentActivity getFragmentActivity() {

        return FragmentDelegate.getSafeActivity(host.getFragment());
    }



    public void attachSubscription() {

        // Only activities implementing SubscriptionHolder share a subscription; any other activity
        // leaves the host unattached.
        final Activity activity = host.getActivity();

        //Attach the host as delegate to the activity's subscription
        if (activity instanceof SubscriptionHolder) {

            BaseSubscription subscription = ((SubscriptionHolder) activity).getSubscription();

            // A null or invalid subscription is skipped, so the host is never attached to one.
            if (!BaseSubscription.isInvalid(subscription)) {

                host.attachAsDelegateToParent(subscription);
            }

        }
    }

    public void releaseSubscription() {

        final BaseSubscription subscription = host.getSubscription();
        // Removal comes before release; a host that never got a subscription is ignored.
        if (subscription!=null) {
            subscription.removeDelegate(host);
            subscription.releaseDelegate(host);
        }
    }

    public void onResumeHook() {


    }

    /** Hook: the fragment is detached from its activity (a delegate may release its subscription here). */
    public void onPauseHook() {
    }

    public void onSaveState() {

        final Fragment fragment = host.getFragment();

        // The hidden event is reported before the state check, so it fires even when no state ends
        // up being saved.
        if (host.notifiesTelemetry()) {

            Control.getInstance().ensureSessionStats().trackFragmentHidden(host.getFragment(), host.getTelemetryAppComponent());
        }

        if (fragment instanceof SharedBaseFragment
                && ((SharedBaseFragment) fragment).isActivated() && canSaveState()) {

            final boolean alreadyRemoving = fragment.isRemoving();

            final Activity activity = fragment.getActivity();

            // A missing activity counts as finishing, so nothing is saved once the fragment has
            // lost its activity.
            final boolean alreadyFinishing = activity != null ? activity.isFinishing() : true;

            // Saving is skipped while the fragment is being removed or its activity is finishing,
            // since that state would not be restored.
            if (!alreadyRemoving && !alreadyFinishing) {

                // The bundle is filled but not kept here; any lasting effect is what
                // saveInstanceStateInt itself does.
                Bundle bundle = new Bundle();

                ((SharedBaseFragment) fragment).saveInstanceStateInt(bundle);

            }
        }

    }


    public void onResumeSubscription() {

        final BaseSubscription subscription = host.getSubscription();

        if (subscription!=null) {

            // The delegate is resumed before the subscription is marked active, then the shown
            // event is reported, the mirror of onSaveState.
            subscription.resumeDelegate(host);
            subscription.setActive(true);
        }

        if (host.notifiesTelemetry()) {
            Control.getInstance().ensureSessionStats().trackFragmentShown(host.getFragment(), host.getTelemetryAppComponent());
        }

    }


    public void onStopSubscription() {

        final BaseSubscription subscription = host.getSubscription();

        if (subscription!=null) {

            subscription.stopDelegate(host);

            // With the default false the host stays a delegate after stop, so a later resume can
            // reuse it.
            if (shouldDetachSubscription()) {
                subscription.removeDelegate(host);
            }

        }

    }


    public void onDestroyHook() {


    }




    /**
     * Runs the runnable on the UI thread only if the fragment's activity is still safe to use
     *
     * @param runnable the runnable to execute
     * @return true if the runnable was posted
     */
    public boolean runOnUiThreadSafely(final Runnable runnable) {

        // Goes through the safety checks, so nothing is posted to a paused or detached fragment.
        final Activity activity = getFragmentActivity();

        if (activity!=null) {
            activity.runOnUiThread(runnable);
            return true;
        }
        return false;
    }



    /**
     * Hook checked by onSaveState; subclasses return false to turn off state saving.
     */
    public boolean canSaveState() {
        return true;
    }

}
