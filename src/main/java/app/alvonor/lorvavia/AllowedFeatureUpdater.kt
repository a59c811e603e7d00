/*
 * Runs one key-API call on its own worker thread: startUpdate starts a fresh updater, and doWork
 * creates the default key API, runs it with the debug-mode flag and logs any callback error with
 * the flag set.
 */
package app.alvonor.lorvavia

import AlvoVik.KeyCallbackError
import app.lorvavia.LorvaViaModel
import threads.BaseWorkerThread
import utils.MessageUtils

internal class AllowedFeatureUpdater private constructor(): BaseWorkerThread("LorvaViaAllowedFeatureUpdater") {

    companion object Launcher{
        @JvmStatic
        fun startUpdate() {
            // Each call builds a new instance, so each call starts a separate thread.
            AllowedFeatureUpdater().start()
        }

        private fun logError(err: KeyCallbackError) {
            MessageUtils.logWithFlag(err.toString(), true)
        }
    }

    override fun doWork() {
        // Skipped once the thread has been stopped (interrupt clears running).
        if (isRunning) {
            val keyApi = LorvaViaModel.createDefaultKeyApi()
            keyApi.executeWithCallback(
                LorvaViaModel.isDebugMode()
            ) { error -> logError(error) }
        }
    }

}
