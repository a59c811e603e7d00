/*
 * Compares two strings in natural order and asserts that the nullable second one is present.
 */
package app.activity.trades.unlimited

internal object StringOrderFunctionC : Function2<String, String?, Int> {
    override fun invoke(first: String, second: String?): Int {
        // A null second argument throws from the !! assertion.
        return first.compareTo(second!!)
    }
}
