package app.activity.trades.unlimited

/**
 * Natural string order; throws if the second argument is null.
 */
internal object StringOrderFunctionA : Function2<String, String?, Int> {
    override fun invoke(p1: String, p2: String?): Int {
        return p1.compareTo(p2!!)
    }
}
