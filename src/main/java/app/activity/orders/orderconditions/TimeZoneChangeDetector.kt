package app.activity.orders.orderconditions

import java.util.Timer
import java.util.TimerTask
import java.util.TimeZone
import shared.app.BaseTwsPlatform
import utils.TextSpanUtils as LinkRouter

/**
 * Initiates timezone request and waits for response for 3 seconds.
 * In case of absence of response, returns local timezone.
 */
class TimeZoneChangeDetector(private val contractConIdEx: String,
                             private val listener: TimeZoneListener) {

    /**
     * Remembers contracts whose timezone request timed out, so they get the local timezone right away next time.
     */
    companion object Registry {
        /**
         * Shared by all instances; entries stay until clear() is called.
         */
        private val activeConIdExes = mutableSetOf<String>()

        @JvmStatic
        fun clear() {
            activeConIdExes.clear()
        }
    }

    // Keeps track of the listener's state, in order to omit repeated notifications.
    private var notified = false

    private var timer: Timer? = null

    /**
     * Fires after 3000 ms on a timer thread, and is posted to the UI thread so that notified is
     * read and written only there.
     */
    private val timerTask = object : TimerTask() {
        override fun run() {
            timer?.cancel()
            // Return local timezone.
            BaseTwsPlatform.runOnUiThread(Runnable {
                if (!notified) {
                    notified = true
                    activeConIdExes.add(contractConIdEx)
                    listener.onTimeZoneChanged(timeZone)
                }
            })
        }
    }

    /**
     * Declared after timerTask but only read when the task runs, by which point it has been
     * initialised.
     */
    private val timeZone = NavMenuHost(TimeZone.getDefault().id)

    interface TimeZoneListener {
        fun onTimeZoneChanged(newTimeZone: NavMenuHost)
    }

    fun start() {
        // A contract that timed out before is reported with the local timezone at once; the remote
        // request below still runs, but notified now suppresses its reply.
        if (activeConIdExes.contains(contractConIdEx)) {
            notified = true
            listener.onTimeZoneChanged(timeZone)
        }

        timer = Timer().also { it.schedule(timerTask, 3000) }

        LinkRouter.requestTimeZone(contractConIdEx, {
            if (!notified) {
                notified = true
                // Cancelling stops the fallback from firing after the real timezone has arrived.
                timerTask.cancel()
                timer?.cancel()
                listener.onTimeZoneChanged(NavMenuHost(it))
            }
        })
    }
}
