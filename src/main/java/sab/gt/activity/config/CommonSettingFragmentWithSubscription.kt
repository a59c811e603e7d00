/*
 * Gives a settings fragment one subscription of type T. The subscription is looked up in the app's
 * subscription storage by a key, and the subclass creates it only when none is stored. The key is
 * built lazily and cached. It combines the runtime class name, a parent key from the host when the
 * host is an AsyncUiHost, and a counter read from the fragment arguments or else from the activity
 * intent. onCreate always resolves the subscription, but it creates the FragmentDelegate only when
 * the host is a BaseActivity whose state reports active. Without that delegate, every lifecycle
 * forward below is skipped.
 */
package sab.gt.activity.config

import android.os.Bundle
import app.config.AppServices
import app.activity.base.AsyncUiHost
import app.activity.base.BaseActivity
import app.activity.base.FragmentDelegate
import app.shared.activity.base.ActivityStateMask
import app.shared.activity.base.BaseSubscription

/**
 * Base class for setting fragments with an associated [BaseSubscription] instance.
 */
abstract class CommonSettingFragmentWithSubscription<T: BaseSubscription> : BaseCommonSettingFragment() {

    /** The subscription used by this fragment. */
    private var subscription : T? = null
    /**
     * Filled once by subscriptionKey() and never rebuilt afterwards.
     */
    private var subscriptionKey : BaseSubscription.SubscriptionKey? = null
    private var logic : FragmentDelegate? = null


    /**
     *
     * @return the current subscription key
     */
    private fun subscriptionKey()  : BaseSubscription.SubscriptionKey {

        // A counter of -1 means that no source supplied one.
        if (subscriptionKey == null) {
            // First, check the fragment arguments.
            var counter = arguments?.getInt("sab.gt.intent.counter", -1) ?: -1

            // Second, fall back to the intent of the activity.
            val activity = activity
            if (activity == null) {
                // Only logs; the key is still built, with a null parent key and the counter taken
                // from the arguments alone.
                logger().err(IllegalStateException("MOBILEPLAT-8158: No activity for fragment key creation. Fragment: $this"))
            }
            // Arguments take precedence; the intent is read only when the arguments gave -1 or
            // nothing.
            if (counter == -1 && activity != null) {
                counter = activity.intent.getIntExtra("sab.gt.intent.counter", -1)
            }

            // javaClass.name is the runtime subclass name, so each concrete fragment type gets its
            // own key.
            subscriptionKey = createSubscriptionKeyImpl(javaClass.name, createActivitySubscriptionKey(), counter)
        }
        return subscriptionKey!!
    }

    open fun createSubscriptionKeyImpl(className : String, activitySubscriptionKey: BaseSubscription.SubscriptionKey?, counter: Int) : BaseSubscription.SubscriptionKey {
        // A missing counter becomes Int.MAX_VALUE: no counter anywhere gives (className, parent,
        // 2147483647, NORMAL), while a counter of 3 gives (className, parent, 3, NORMAL).
        return BaseSubscription.SubscriptionKey(className, activitySubscriptionKey, if (counter == -1) Int.MAX_VALUE else counter, BaseSubscription.ProcessPriority.NORMAL)
    }

    private fun createActivitySubscriptionKey() : BaseSubscription.SubscriptionKey? {
        var activity = activity
        // Hosts that are not AsyncUiHost give no parent key.
        if (activity is AsyncUiHost) {
            return activity.createSubscriptionKey()
        } else {
            return null
        }
    }

    private fun isActivityStateValidForInit() : Boolean {
        var activity = activity
        var states : ActivityStateMask? = null
        if (activity is BaseActivity<*>) {
            states = activity.states()
        }
        // False when the host is not a BaseActivity, since states stays null.
        return (states != null && states.isActive)
    }

    /**
     * Creates the subscription for the given key.
     */
    abstract fun createSubscription(key : BaseSubscription.SubscriptionKey) : T

    override fun locateSubscription() :  BaseSubscription? {
        // A storage lookup only; the result is not cached in the subscription field.
        return AppServices.subscriptionStorage().findSubscription(subscriptionKey())
    }


    override fun getSubscription() :  BaseSubscription? {
        // Returns just the cached field, which stays null until getOrCreateSubscription has run.
        return subscription
    }

    @Suppress("UNCHECKED_CAST")
    fun getOrCreateSubscription() : T {
        subscription?.let {
            return it
        }

        // A stored subscription under the same key is reused before a new one is made; the
        // unchecked cast relies on the stored entry being a T.
        val sub = (locateSubscription() ?: createSubscription(subscriptionKey())) as T
        subscription = sub
        return sub
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        // Only create the logic when the activity state is valid.
        if (isActivityStateValidForInit()) logic = FragmentDelegate(this)
        // Runs even when no delegate was created, so the subscription exists regardless of the
        // host state.
        getOrCreateSubscription()
    }

    override fun onResume() {
        super.onResume()
        // Each lifecycle forward does nothing when logic is null.
        logic?.onResumeSubscription()
    }

    override fun onPause() {
        logic?.onSaveState()
        super.onPause()
    }

    override fun onSaveInstanceState(outState : Bundle) {
        logic?.onStopSubscription()
        super.onSaveInstanceState(outState)
    }

    override fun onDetach() {
        logic?.onPauseHook()
        super.onDetach()
    }

    override fun onDestroy() {
        logic?.releaseSubscription()
        super.onDestroy()
    }

    override fun onStop() {
        logic?.onDestroyHook()
        super.onStop()
    }
}
