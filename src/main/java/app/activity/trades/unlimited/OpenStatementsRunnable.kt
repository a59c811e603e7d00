/*
 * Runnable that opens the fragment's activity statements screen when run.
 */
package app.activity.trades.unlimited

class OpenStatementsRunnable(private val fragment: UnlimitedTradesFragment) : Runnable {
    override fun run() =
            fragment.openActivityStatements()
}
