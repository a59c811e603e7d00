package app.activity.trades.unlimited

/**
 * Function reference to [UnlimitedTradesSubscription.onMidnight] bound to a subscription.
 */
internal class MidnightCallbackReference(private val receiver: Any) : Function0<Unit> {
    /**
     * Casts the bound receiver, so it must be an UnlimitedTradesSubscription or invoking throws
     * ClassCastException.
     */
    override fun invoke() {
        (receiver as UnlimitedTradesSubscription).onMidnight()
    }
}
