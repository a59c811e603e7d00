package app.activity.trades.unlimited

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to [UnlimitedTradesSubscription.onMidnight] bound to a subscription.
 */
internal class MidnightCallbackReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, UnlimitedTradesSubscription::class.java, "onMidnight", "onMidnight()V", 0),
    Function0<Unit> {
    /**
     * Casts the bound receiver, so it must be an UnlimitedTradesSubscription or invoking throws
     * ClassCastException.
     */
    override fun invoke() {
        (receiver as UnlimitedTradesSubscription).onMidnight()
    }
}
